/*
 * Read from GetFileSessionStatus; transferredLen equals the whole file size once complete.
 */
package com.arcsoft.p2p;

/**
 * Status of one file session, as built by the native engine.
 */
public class TransSessionStatus {
	public int status;//P2PWrapper.FILESTATE_*
	public long transferredLen;//已传输的字节数
}
