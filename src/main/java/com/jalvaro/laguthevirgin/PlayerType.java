/*
 * Lists the ways tracks are played; STREAM is the only one.
 */
package com.jalvaro.laguthevirgin;

/**
 * How tracks are played. Remote tracks are streamed from their URL.
 */
public enum PlayerType {
    STREAM
}
