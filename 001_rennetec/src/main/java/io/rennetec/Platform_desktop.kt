package io.rennetec

actual val platformName: String
	get() = "Desktop"
