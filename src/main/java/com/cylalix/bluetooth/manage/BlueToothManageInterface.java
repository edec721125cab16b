package com.cylalix.bluetooth.manage;

import com.cylalix.comm.inter.ICommunication;

public interface BlueToothManageInterface<T, V, D> extends ICommunication<T, V, D> {

}
