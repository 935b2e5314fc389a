package com.zenvora.market2.adapter;

import android.content.Context;

/**
 * A spinner adapter over plain strings that adds nothing to its AbstractSpinerAdapter base.
 */
public class NormalSpinerAdapter extends AbstractSpinerAdapter<String> {
	public NormalSpinerAdapter(Context context) {
		super(context);
	}
}
