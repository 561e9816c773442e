package io.rennetec.editor

/** The four corner handles used for resizing. */
enum class ResizeHandle { NorthWest, NorthEast, SouthWest, SouthEast }
