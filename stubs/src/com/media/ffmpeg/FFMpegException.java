/*
 * Stand-in for the native FFmpeg video player (com.media.ffmpeg) that cannot be had: a plain
 * renderer stand-in that lets the app's code run; it decodes and shows nothing.
 */
package com.media.ffmpeg;

/** A failure of the player. */
public class FFMpegException extends Exception {
}
