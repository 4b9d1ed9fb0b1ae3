package com.cxx.aidl;

interface PluginInterface {
    void sendRequest(in Bundle data);
}
