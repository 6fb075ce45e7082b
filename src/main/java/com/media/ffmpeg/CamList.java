/*
 * Plain holder for one camera entry: two names and a binding ID.
 */
package com.media.ffmpeg;

public class CamList {
	public String szHMCName;
	public String szIPCName;
	public int nDevBindID;
	
	CamList(){ 
		}
	}
