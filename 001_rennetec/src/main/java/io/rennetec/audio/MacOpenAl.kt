/*
 * Declares the OpenAL entry points that JNA binds by method name to native functions: device and
 * context setup, buffer and source creation, sample upload, playback control and error polling.
 */
package io.rennetec.audio

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/** JNA binding for the subset of OpenAL used on macOS. */
internal interface MacOpenAl : Library {
    /**
     * A null device name selects the default output device, and a null result means the device
     * could not be opened.
     */
    fun alcOpenDevice(deviceName: String?): Pointer?
    fun alcCreateContext(device: Pointer?, attributes: IntArray?): Pointer?
    fun alcMakeContextCurrent(context: Pointer?): Byte

    /**
     * With a count of one, the single generated id is written into the IntByReference.
     */
    fun alGenBuffers(count: Int, buffers: IntByReference)
    fun alBufferData(buffer: Int, format: Int, data: ByteArray, size: Int, frequency: Int)
    fun alGenSources(count: Int, sources: IntByReference)
    fun alSourcei(source: Int, parameter: Int, value: Int)
    fun alSourcef(source: Int, parameter: Int, value: Float)
    fun alSourcePlay(source: Int)
    fun alSourceStop(source: Int)
    fun alSourceRewind(source: Int)
    fun alGetSourcei(source: Int, parameter: Int, value: IntByReference)
    fun alGetError(): Int
}
