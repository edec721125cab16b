package com.rensabex.tfsoft.secure;

public interface ResultCallback {
    void onSuccess(String code);

    void onResponse(byte[] data);

    void onError(String msg, String code);
}
