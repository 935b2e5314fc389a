/*
 * A download record that moves as one object between the database, DownloadService and the
 * screens. create fills the fixed game fields and leaves state at 0. The setters and synchronize
 * update the fields that change during a download. The Parcelable methods carry all fourteen
 * fields across. Equality and hash depend on id alone, so two copies of the same record are equal
 * whatever their progress, and a fresh copy can find the stored one in a list.
 */
package com.zenvora.market2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Id;
import com.zenvora.market2.service.DownloadService;

import java.io.Serializable;
import java.util.Objects;

/**
 * 下载记录：存在数据库中，并在DownloadService、广播和界面之间传递。
 * state: 0 not downloaded, 1 started, 2 downloading, 3 paused, 4 downloaded, 5 failed,
 * 6 installed, 7 an update is available.
 */
public class DownloadModel implements Parcelable, Serializable {

    private static final long serialVersionUID = -4627158095519034711L;

    /**
     * The game id and the database key, so records are equal when their ids are; "-1" is the
     * app's own update.
     */
    @Id
    private String id;
    private String url;
    private String name;
    private String icon;
    private String size;
    private String version;
    private String downloads;
    private float score;
    private String integral;
    private String path;
    private String packageName;
    private String message;
    /**
     * 0 on a new record, which is the not-downloaded state.
     */
    private int state;
    /**
     * Percent, 0 to 100.
     */
    private float progress;

    /**
     * A new record in state 0; url is the apk to download and integral the gold for installing it.
     */
    public static DownloadModel create(String url, String id, String name, String icon,
                                       String size, String version, String downloads, float score,
                                       String integral) {
        // The fields not set here start as null, and state and progress start at 0.
        DownloadModel model = new DownloadModel();
        model.url = url;
        model.id = id;
        model.name = name;
        model.icon = icon;
        model.size = size;
        model.version = version;
        model.downloads = downloads;
        model.score = score;
        model.integral = integral;
        return model;
    }

    /**
     * Maps a state to its button label. 6 and 7 are matched as literal numbers, and 0 or any
     * unknown value falls to the default label.
     */
    public static String stateToString(int state) {
        switch (state) {
            case DownloadService.STATE_START:
                return "等待中";
            case DownloadService.STATE_LOADING:
                return "下载中";
            case DownloadService.STATE_STOP:
                return "暂停";
            case DownloadService.STATE_SUCCESS:
                return "安装";
            case DownloadService.STATE_FAILED:
                return "重新下载";
            case 6:
                return "打开";
            case 7:
                return "更新";
            default:
                return "下载";
        }
    }

    /**
     * Takes over the download progress of model, another copy of the same record.
     */
    public void synchronize(DownloadModel model) {
        // Copies only the fields that change during a download; url, name and the other catalog
        // fields in this copy are left as they were.
        state = model.state;
        progress = model.progress;
        path = model.path;
        packageName = model.packageName;
        message = model.message;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloads() {
        return downloads;
    }

    public float getScore() {
        return score;
    }

    public String getIntegral() {
        return integral;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals makes two records with null ids equal.
        return o instanceof DownloadModel && Objects.equals(id, ((DownloadModel) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, like every other null-id record.
        return Objects.hashCode(id);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the arguments of create, which createFromParcel reads them into.
        dest.writeString(url);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(size);
        dest.writeString(version);
        dest.writeString(downloads);
        // This writeFloat must line up with the readFloat given as create's eighth argument;
        // moving or inserting a write here shifts every later read.
        dest.writeFloat(score);
        dest.writeString(integral);
        dest.writeString(path);
        dest.writeString(packageName);
        dest.writeString(message);
        dest.writeInt(state);
        dest.writeFloat(progress);
    }

    public static final Creator<DownloadModel> CREATOR = new Creator<DownloadModel>() {
        @Override
        public DownloadModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads take the values in the order
            // they were written: url, id and so on, through score and integral.
            DownloadModel model = create(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readFloat(), in.readString());
            // The last five fields are read after create, in the same order they were written
            // after integral.
            model.path = in.readString();
            model.packageName = in.readString();
            model.message = in.readString();
            model.state = in.readInt();
            model.progress = in.readFloat();
            return model;
        }

        @Override
        public DownloadModel[] newArray(int size) {
            return new DownloadModel[size];
        }
    };
}
