/*
 * Declares the order operations: a paged order list, detail and comments by order number, and
 * pre-submit and submit for a shop. Each takes a ManagerCallback for the later reply.
 */
package com.talrivio.user.logic;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.model.ReceiverAddress;

public interface OrderManager extends ComInterface {
	
	boolean getOrderList(ManagerCallback callBack ,int page);
	boolean getOrderDetail(ManagerCallback callback ,String order_sn);
	boolean postOrderComments(ManagerCallback callback ,String order_sn,String rating,String content);
	boolean postPreSubmitOrder(ManagerCallback callback ,String shop_id,String goods_list);
	boolean postSubmitOrder(ManagerCallback callback,String shop_id, String expect_time, String address_id, 
			String order_message, String goods_list , String voucher_id, ReceiverAddress address);

}
