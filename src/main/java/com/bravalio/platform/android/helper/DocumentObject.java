package com.bravalio.platform.android.helper;

/**
 * A help document chosen in GameHelperDocumentActivity (Constant.targetDocumentObject). Its fields
 * come with the help screen.
 */
public class DocumentObject {
}
