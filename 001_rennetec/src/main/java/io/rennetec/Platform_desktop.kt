/*
 * Gives a fixed platform label, computed on each read, for the desktop build.
 */
package io.rennetec

val platformName: String
	get() = "Desktop"
