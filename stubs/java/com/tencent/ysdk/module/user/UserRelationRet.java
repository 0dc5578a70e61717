package com.tencent.ysdk.module.user;

import com.tencent.ysdk.framework.common.BaseRet;

import java.util.Vector;

/** Stand-in for YSDK's relation (profile) result (not rebuilt): the persons found. */
public class UserRelationRet extends BaseRet {
    public Vector<PersonInfo> persons = new Vector<PersonInfo>();
}
