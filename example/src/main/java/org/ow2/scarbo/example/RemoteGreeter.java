package org.ow2.scarbo.example;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The example service as an RMI service. */
public interface RemoteGreeter extends Remote {

	String greet(String name) throws RemoteException;
}
