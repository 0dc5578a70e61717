/*
 * Builds Message objects from three sources: a server JSON entry, a local picture path, and rows
 * of a database cursor. Each path goes through createNewMessage or an ImageMessage constructor,
 * choosing the class from a type code. When known, the message id and question status are set
 * afterwards. The JSON and cursor paths swallow failures, returning null or skipping the row,
 * while the direct factory methods pass exceptions to the caller.
 */
package com.bravalio.platform.android.customerservice;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageFactory {

   /**
    * Returns null when either argument is null, when msg_type is neither text nor photo, or when
    * construction throws.
    */
   public static Message createNewMessageFromServerResponse(Activity activity, JSONObject messageJsonObject)
   {
      Message result = null;
   
      try
      {
         if (activity != null &&
             messageJsonObject != null)
         {
             // Missing fields default to 0 or empty; send_time is passed on as a decimal string,
             // so a missing one becomes "0".
             long msgId = messageJsonObject.optLong("msg_id", 0);    //消息Id
             long time = messageJsonObject.optLong("send_time", 0);  //发送时间
             String type = messageJsonObject.optString("msg_type", "");//发送消息类型
             String msg = messageJsonObject.optString("message", "");  //发送内容
             int isQuestion = messageJsonObject.optInt("is_question", 0);
             int questionDoneStatus = messageJsonObject.optInt("is_done", 0);
             
             Message messageObject = null;
             switch (type)
             {
                case "text":
                {
                	// msg_id 0 gives user type 22119 and leaves the id and done status unset. Any
                	// other id gives 22118 when is_question is 1 and 22120 otherwise, with
                	// negative ids clamped to -1 before setMessageId.
                	if (msgId == 0) {
                		messageObject = MessageFactory.createTextMessage(activity, msg, 22119, String.valueOf(time), null);
                	} else {
                		if (msgId < 0) {
                			msgId = -1;
                		}
                		messageObject = MessageFactory.createTextMessage(activity, msg, isQuestion == 1 ? 22118 : 22120, String.valueOf(time), null);
	                    messageObject.setMessageId(msgId);
	                    messageObject.setQuestionDoneStatus(questionDoneStatus);
                	}
                	result = messageObject;
                	break;
                }
                case "photo":
                {
                	// Same rules as the text case, with msg used as the image URL.
                	if (msgId == 0) {
                		messageObject = MessageFactory.createServerPicMessage(activity, msg, 22119, String.valueOf(time), null);
                	} else {
                		if (msgId < 0) {
                			msgId = -1;
                		}
                		messageObject = MessageFactory.createServerPicMessage(activity, msg, isQuestion == 1 ? 22118 : 22120, String.valueOf(time), null);
	                    messageObject.setMessageId(msgId);
	                    messageObject.setQuestionDoneStatus(questionDoneStatus);
                	}
                	result = messageObject;
                	break;
                }
                default:
                {
                   break;
                }
             }
         }
      }
      catch (Exception e) 
      {
         e.printStackTrace();
      }
   
      return result;
   }
	
	/**
	 * 根据本地图片文件创建图片消息
	 */
	public static Message createPlayerPicMessage(CustomerServiceActivity activity, String filePath, int messageUserType) throws Exception
	{
		// Uses the copying constructor, so the file is copied into the cache and errors such as a
		// bad path reach the caller.
		return new ImageMessage(activity, filePath, messageUserType);
	}
	
	/**
	 * 根据图片地址创建图片消息
	 */
	public static Message createServerPicMessage(Activity activity, String imageUrl, int messageUserType, String time, String uid) throws Exception
	{
		return new ImageMessage(activity, imageUrl, messageUserType, time, uid);
	}
	
	/**
	 * Maps 22273 to TextMessage, 22274 to ImageMessage and 22275 to a plain Message carrying that
	 * type; any other code returns null instead of throwing.
	 */
	public static Message createNewMessage(Activity activity, String contentSource, int messageType, int messageUserType, String time, String uid) throws Exception
	{
		Message result = null;
	   
		switch (messageType)
		{
			case 22273:
			{
				result = new TextMessage(activity, contentSource, messageUserType, time, uid);
				break;
			}
			case 22274:
			{
				result = new ImageMessage(activity, contentSource, messageUserType, time, uid);
				break;
			}
			case 22275:
			{
				result = new Message(activity, contentSource, messageType, messageUserType, time, uid);
				break;
			}
			default:
				break;
		}
	   
		return result;
	}
	
	/**
	 * Time and uid are passed as null.
	 */
	public static Message createTextMessage(Activity activity, String text, int messageUserType) throws Exception
	{
		return createTextMessage(activity, text, messageUserType, null, null);
	}
	
	public static Message createTextMessage(Activity activity, String text, int messageUserType, String time, String uid) throws Exception
	{
		return createNewMessage(activity, text, 22273, messageUserType, time, uid);
	}
	
   	/**
   	 * Collects one Message per cursor row, starting from the first. An empty cursor, or one
   	 * lacking any required column, yields an empty list; question_status is optional and defaults
   	 * to 0.
   	 */
   	public static ArrayList<Message> getCursorMessages(Activity activity, Cursor cursor)
	{
   		ArrayList<Message> messageArrayList = new ArrayList<Message>();
		if (cursor != null) 
		{
			if (cursor.moveToFirst())
			{
				int timeIndex = cursor.getColumnIndex("time");
				int messageIdIndex = cursor.getColumnIndex("message_id");
				int uidIndex = cursor.getColumnIndex("uid");
				int userTypeIndex = cursor.getColumnIndex("user_type");
				int messageTypeIndex = cursor.getColumnIndex("message_type");
				int messageSourceIndex = cursor.getColumnIndex("message_source");
				int questionStatusIndex = cursor.getColumnIndex("question_status");
				if (messageIdIndex != -1 &&
					timeIndex != -1 &&
					uidIndex != -1 &&
					userTypeIndex != -1 &&
					messageTypeIndex != -1 &&
					messageSourceIndex != -1)
				{
					do {
						String time = cursor.getString(timeIndex);
						String uid = cursor.getString(uidIndex);
						long messageId = cursor.getLong(messageIdIndex);
						int userType = cursor.getInt(userTypeIndex);
						int messageType = cursor.getInt(messageTypeIndex);
						String messageSource = cursor.getString(messageSourceIndex);
						int questionStatus = 0;
						if (questionStatusIndex != -1) {
							questionStatus = cursor.getInt(questionStatusIndex);
						}
						try {
							// An unknown message_type makes createNewMessage return null, so
							// setMessageId throws and, like any construction failure, the row is
							// skipped by the catch.
							Message msg = MessageFactory.createNewMessage(activity, messageSource, messageType, userType, time, uid);
							msg.setMessageId(messageId);
                            msg.setQuestionDoneStatus(questionStatus);
							messageArrayList.add(msg);
						}catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
			}
		}
		
		return messageArrayList;
	}
}
