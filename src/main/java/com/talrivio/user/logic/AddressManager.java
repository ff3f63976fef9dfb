/*
 * Each call starts one asynchronous request and reports its outcome once to the given callback:
 * onSucc with the reply's data, or onFail with the exception.
 */
package com.talrivio.user.logic;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.model.ReceiverAddress;

/**
 * The user's receiver addresses; a false return means the request was not scheduled and the
 * callback will not be called.
 */
public interface AddressManager extends ComInterface {

	boolean getAllReceiverAddress(ManagerCallback callback);

	boolean addReceiverAddress(ManagerCallback callback, ReceiverAddress address);

	boolean modifyReceiverAddress(ManagerCallback callback, ReceiverAddress address);

	boolean removeReceiverAddress(ManagerCallback callback, String address_id);
}
