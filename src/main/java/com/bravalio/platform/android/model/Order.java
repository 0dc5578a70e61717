/*
 * Models one purchase order as plain fields, built either from values or from the first row of a
 * database Cursor. The shorter constructors chain into the seven-argument one, supplying
 * OrderStatus.INIT and empty purchase_data and extras. order_status holds one of the integer codes
 * in the nested OrderStatus class.
 */
package com.bravalio.platform.android.model;

import android.database.Cursor;

/**
 * 封装订单数据信息，将用户id、订单号、订单状态、商品id、购买信息、交易流水号和其他信息，组成一个订单结构
 * 
 */
public class Order {
  private String order_sn;
  private String user_id;
  private String tradeseq;
  private int order_status;
  private int product_id;
  private String purchase_data;
  private String extras;
  /**
   * Example: new Order("u1", "sn1", 7, "t1") yields status INIT (0), product 7, and empty purchase
   * data and extras.
   */
  public Order(String user_id, String order_sn, int product_id, String tradeseq) {
    this(user_id, order_sn, OrderStatus.INIT,
        product_id, tradeseq);
  }

  public Order(String user_id, String order_sn, int order_status, int product_id,
               String tradeseq) {
    this(user_id, order_sn, order_status, product_id, "", tradeseq, "");
  }

  public Order(String user_id, String order_sn, int order_status, int product_id,
               String purchase_data, String tradeseq, String extras) {
    this.user_id = user_id;
    this.order_sn = order_sn;
    this.order_status = order_status;
    this.product_id = product_id;
    this.purchase_data = purchase_data;
    this.tradeseq = tradeseq;
    this.extras = extras;
  }

  /**
   * Reads only the first row and maps the trade_seq column into tradeseq. If the cursor is null or
   * has no rows, every field keeps its default: null strings and zero ints, so order_status reads
   * as INIT. The cursor is closed here only after a row was read; otherwise closing it stays with
   * the caller.
   */
  public Order(Cursor cursor) {
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        // getColumnIndex returns -1 for an absent column, so the query behind the cursor must
        // include all seven named columns.
        user_id = cursor.getString(cursor.getColumnIndex("user_id"));
        order_sn = cursor.getString(cursor.getColumnIndex("order_sn"));
        order_status = cursor.getInt(cursor.getColumnIndex("order_status"));
        product_id = cursor.getInt(cursor.getColumnIndex("product_id"));
        purchase_data = cursor.getString(cursor.getColumnIndex("purchase_data"));
        tradeseq = cursor.getString(cursor.getColumnIndex("trade_seq"));
        extras = cursor.getString(cursor.getColumnIndex("extras"));
        cursor.close();
      }
    }
  }

  /**
   * 获取订单的用户id信息
   * @return
   */
  public String getUserId(){
    return user_id;
  }

  /**
   * 设置订单的用户id信息
   * @param user_id
   */
  public void setUserId(String user_id){
    this.user_id = user_id;
  }

  /**
   * 获取订单号，唯一对应一个订单
   * @return
   */
  public String getOrderSn() {
    return order_sn;
  }

  /**
   * 设置订单号
   * @param order_sn
   */
  public void setOrderSn(String order_sn) {
    this.order_sn = order_sn;
  }

  /**
   * 获取订单状态
   * @return
   */
  public int getOrderStatus() {
    return order_status;
  }

  /**
   * 设置订单状态
   * @param orderStatus
   */
  public void setOrderStatus(int orderStatus) {
    this.order_status = orderStatus;
  }

  /**
   * 获取支付渠道的交易流水号
   * @return
   */
  public String getTradeseq() {
	  return tradeseq;
  }

  /**
   * 设置支付渠道的交易流水号
   * @param tradeseq
   */
  public void setTradeseq(String tradeseq) {
	  this.tradeseq = tradeseq;
  }

  /**
   * 获取产品id
   * @return
   */
  public int getProductId() {
    return product_id;
  }

  /**
   * 设置支付用的道具号
   * @param product_id
   */
  public void setProductId(int product_id) {
    this.product_id = product_id;
  }

  /**
   * 获取购买成功信息
   * @return
   */
  public String getPurchaseData() {
    return purchase_data;
  }

  /**
   * 设置购买成功信息
   * @param purchaseData
   */
  public void setPurchaseData(String purchaseData) {
    this.purchase_data = purchaseData;
  }

  /**
   * 获取订单结构体中附带的信息
   * @return
   */
  public String getExtra() {
    return extras;
  }

  /**
   * 设置订单结构体中附带的信息
   * @param extra
   */
  public void setExtra(String extra) {
    this.extras = extra;
  }

  @Override
  public String toString() {
    return null;
  }

  /**
   * Status codes advance from INIT (0) to CHECKED (4) as an order is paid, consumed and verified.
   * INVISIABLE (-1) sits outside that sequence. The constants are read as Order.OrderStatus.INIT
   * without any instance.
   */
  public class OrderStatus {
    public static final int INVISIABLE = -1;
    public static final int INIT = 0;       // 已生成，尚未支付
    public static final int PURCHASED = 1;  // 已购买，等待使用
    public static final int CONSUMED = 2;   // 已使用，等待验证
    public static final int OFFERED = 3;    // 服务器确认，等待核验
    public static final int CHECKED = 4;    // 结束
  }
}
