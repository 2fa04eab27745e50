/*
 * Declares two operations on a client and request: makeAuth, and send, which returns a
 * UFileResponse.
 */
package cn.selvalio.ufile.sender;

import cn.selvalio.ufile.UFileClient;
import cn.selvalio.ufile.UFileRequest;
import cn.selvalio.ufile.UFileResponse;

public interface Sender {
	public void makeAuth(UFileClient ufileClient, UFileRequest uFileRequest);
	
	public UFileResponse send(UFileClient ufileClient, UFileRequest uFileRequest);
}
