/*
 * Result codes for field validation: no error, blank, over maximum.
 */
package com.talvevio.field;

public enum ValidateCode {
	
	NO_ERROR,
	ERROR_NOT_ALLOW_BLANK,//不能为空
	ERROR_NUMBER_OUT_OF_MAX//超出限制
	;
}
