package com.arcsoft.p2p;

/**
 * What a callback hands back for a file event; the native engine reads no member of it.
 */
public class TransSessionEvent {
}
