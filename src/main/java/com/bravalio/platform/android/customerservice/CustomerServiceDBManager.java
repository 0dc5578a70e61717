/*
 * Stores customer-service chat messages in one table through a singleton that uses
 * XinydDBManager's synchronous replace, update, delete and select helpers. Each Message becomes
 * one row holding its id, time, uid, user type, message type, content and question status. Reads
 * turn the selected rows back into Message objects through MessageFactory. Deletions can target
 * given messages, one user's rows together with rows of three fixed user-type codes, or the whole
 * table. Each method catches the database exceptions it meets and prints or ignores them instead
 * of rethrowing.
 */
package com.bravalio.platform.android.customerservice;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravalio.platform.android.exception.XinydDBException;
import com.bravalio.platform.android.utility.XinydDBManager;

import java.util.ArrayList;

/**
 * 保存数据库
 */
public class CustomerServiceDBManager extends XinydDBManager{

	private static CustomerServiceDBManager instance = null;
    private CustomerServiceDBManager(Context context)
    {
        super(context);
    }

	/**
	 * The context from the first call is kept; later calls ignore their argument and return the
	 * same instance.
	 */
	public static CustomerServiceDBManager getInstance(Context context) {
		if (instance == null)
			instance = new CustomerServiceDBManager(context);

		return instance;
	}

    public static final String DB_TABLE = "customer_service_history";

    public static final String DB_COLUMN_MSGID 	= "message_id";
    public static final String DB_COLUMN_TIME 	= "time";
    public static final String DB_COLUMN_UID	= "uid";

    public static final String DB_COLUMN_USER_TYPE	= "user_type";
    public static final String DB_COLUMN_MESSAGE_TYPE	= "message_type";
    public static final String DB_COLUMN_MESSAGE_SOURCE	= "message_source";
    /**
     * rateMessage writes 2 into this column for a message.
     */
    public static final String DB_COLUMN_QUESTION_STATUS = "question_status";// 问题是否已解决

    /**
     * 存储多条数据
     */
    public void replaceMessages(ArrayList<Message> messageArray)
    {
        // A null or empty list does nothing; each message is saved in its own try so one failure
        // does not stop the rest.
        if(messageArray == null || messageArray.size() <= 0)
            return;

        for (Message message : messageArray)
        {
            try
            {
            	replaceMessage(message);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 存储单条数据
     */
    public void replaceMessage(Message message)
    {
    	try {
			if (message != null) {
			    ContentValues replaceValues = new ContentValues();
			    replaceValues.put(DB_COLUMN_MSGID 	, message.getMessageId());
			    // Time is stored as a string; a zero or negative time is replaced with the current
			    // epoch time in seconds.
			    replaceValues.put(DB_COLUMN_TIME   	, String.valueOf(message.getTimeMillis() <= 0 ? (System.currentTimeMillis() / 1000) : message.getTimeMillis()));
			    replaceValues.put(DB_COLUMN_UID       	, message.getUid());
			    replaceValues.put(DB_COLUMN_USER_TYPE  	, message.getMessageUserType());
			    replaceValues.put(DB_COLUMN_MESSAGE_TYPE, message.getMessageType());
			    String messageContent = message.getContentSource();
			    replaceValues.put(DB_COLUMN_MESSAGE_SOURCE, messageContent);

			    // All seven columns are filled on every write, so a replaced row carries the
			    // message's current question status.
			    replaceValues.put(DB_COLUMN_QUESTION_STATUS, message.getQuestionDoneStatus());

			    this.synchronousReplace(DB_TABLE, replaceValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

    /**
     * 当用户对问题反馈满意时，将记录存入数据库
     */
    public void rateMessage(String messageId) {
    	try {
    		ContentValues replaceValues = new ContentValues();
            // Only rows whose message id equals the argument are changed; no match changes
            // nothing.
            replaceValues.put(DB_COLUMN_QUESTION_STATUS, 2);
        	this.synchronousUpdate(DB_TABLE, replaceValues, DB_COLUMN_MSGID + "=?", new String[]{messageId});

    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    }

    /**
     * 从数据库中删除相应的多条消息记录
     */
    public void deleteMessages(ArrayList<Message> messageArray)
    {
        if(messageArray == null || messageArray.size() <= 0)
            return;

        for (Message message : messageArray)
        {
        	try {
				String messageTime = String.valueOf(message.getTimeMillis());
				String messageUid 	= message.getUid();
				long messageId = message.getMessageId();

				// Messages with an empty uid are skipped rather than deleted.
				if(TextUtils.isEmpty(messageTime) || TextUtils.isEmpty(messageUid))
				    continue;

				// A row is removed only if time, id and uid all match; the id is concatenated into
				// the clause as a number while time and uid are bound as parameters.
				String whereValues =  DB_COLUMN_TIME   	+ "=? AND "
				        + DB_COLUMN_MSGID	+ "="	+ messageId +" AND "
				        + DB_COLUMN_UID		+ "=?";
				this.synchronousDelete(DB_TABLE, whereValues, new String[]{messageTime, messageUid});
			} catch (Exception e) {
				 e.printStackTrace();
			}

        }
    }

    public void deleteAllMessages() {
    	try {
    		// A null where clause removes every row in the table.
    		this.synchronousDelete(DB_TABLE, null, null);		
    	}catch (XinydDBException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 从数据库中删除当前用户的所有记录
     */
    public void deleteUserMessages(String uid)
    {
    	try {
	        // An empty uid skips the user-specific delete, but the fixed user-type rows are still
	        // removed.
	        if (!TextUtils.isEmpty(uid))
	        {
	            String whereValues =  DB_COLUMN_UID + "=?";
	            this.synchronousDelete(DB_TABLE, whereValues, new String[]{uid});
	        }
	        
	        deleteAIMessages();
    	}catch (XinydDBException e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除所有机器人的问题和回答
     */
    public void deleteAIMessages() {
    	try {
    		// Removes rows whose user type is any of three fixed codes, whatever their uid; errors
    		// here are silently ignored.
    		this.synchronousDelete(DB_TABLE, DB_COLUMN_USER_TYPE + "=" + 22119 + " OR " + DB_COLUMN_USER_TYPE + "="
    				+ 22117 + " OR " + DB_COLUMN_USER_TYPE + "=" + 22121, null);
    	} catch (Exception e) {
    	}
    }

    /**
     * 取出数据库中的消息,没有Activity时返回null
     */
    public ArrayList<Message> getDBMessages(Activity context)
    {
    	try {
            // A null context returns null without querying, as does any exception.
            if (context != null) {

	            Cursor cursor = this.select(DB_TABLE, new String[]{
	            			DB_COLUMN_MSGID, DB_COLUMN_TIME, DB_COLUMN_UID, DB_COLUMN_USER_TYPE,
	            			DB_COLUMN_MESSAGE_TYPE, DB_COLUMN_MESSAGE_SOURCE, DB_COLUMN_QUESTION_STATUS
	            	}, null, null);

	            // MessageFactory builds the list from this cursor and its seven selected columns.
	            return MessageFactory.getCursorMessages(context, cursor);
            }
		}  catch (Exception e) {
			e.printStackTrace();

		}
		return null;

    }
}
