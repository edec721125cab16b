/*
 * Gives ICommunication's three type parameters an audio-specific name, adding no members.
 */
package com.cylalix.audio.manage;

import com.cylalix.comm.inter.ICommunication;

public interface AudioManageInterface<T,V,D> extends ICommunication<T, V, D> {
}
