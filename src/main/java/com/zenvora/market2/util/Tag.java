/*
 * A small message-like value with three int fields and an object payload that can travel through a
 * Parcel or Java serialization; the create overloads fill unset ints with 0 and obj with null.
 */
package com.zenvora.market2.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Tag implements Serializable, Parcelable {

    private static final long serialVersionUID = -92106479085565803L;
    public static final Creator<Tag> CREATOR = new Creator<Tag>() {

	@Override
	public Tag createFromParcel(Parcel source) {
	    return new Tag(source);
	}

	@Override
	public Tag[] newArray(int size) {
	    return new Tag[size];
	}
    };

    public int what;
    public int arg1;
    public int arg2;
    public Object obj;

    public Tag() {
    }

    /**
     * Reads the ints in the order writeToParcel writes them: what, arg1, arg2. obj is not
     * parceled, so it comes back null.
     */
    public Tag(Parcel in) {
	what = in.readInt();
	arg1 = in.readInt();
	arg2 = in.readInt();
    }

    public static Tag create(int what, int arg1, int arg2, Object obj) {
	Tag o = new Tag();
	o.what = what;
	o.arg1 = arg1;
	o.arg2 = arg2;
	o.obj = obj;
	return o;
    }

    public static Tag create(int what, Object obj) {
	return create(what, 0, 0, obj);
    }

    public static Tag create(int what) {
	return create(what, 0, 0, null);
    }

    public static Tag create(int what, int arg1) {
	return create(what, arg1, 0, null);
    }

    public static Tag create(int what, int arg1,int arg2) {
	return create(what, arg1, arg2, null);
    }
    
    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
	// The order here must match the Parcel constructor; a new field has to be added in both
	// places.
	out.writeInt(what);
	out.writeInt(arg1);
	out.writeInt(arg2);
    }

}
