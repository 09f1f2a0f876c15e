package com.quareren.superapp.service;

import java.io.Serializable;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.granite.tide.annotations.TideEnabled;

// the service tier forms a remote boundary to the server so allow access via RPC
@TideEnabled
@RemoteDestination
public interface AbstractService extends Serializable {
}
