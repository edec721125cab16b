package com.cylalix.comm.inter;

public interface ICommunication<T, V, D> {

	T init(V context, D... params);

	boolean connect(Object params);

	boolean disConnect();

	int transCommand(byte[] command, int offset, byte[] responseBuffer, long timeOut);

	Object callMethod(Object[] params);

	boolean cancel();
}
