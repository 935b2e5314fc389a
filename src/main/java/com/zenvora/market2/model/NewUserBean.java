/*
 * Carries no fields or overrides of its own; everything comes from BaseBean.
 */
package com.zenvora.market2.model;

public class NewUserBean extends BaseBean {

	private static final long serialVersionUID = 6046690462271543064L;
	
}
