/*
 * Holds a camera's serial, login, address, port, channel and type, and builds RTSP URLs in two
 * vendor path formats from them. It also travels between Android components as a Parcelable. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so adding or
 * reordering a field means changing both.
 */
package keli.sensor.client.instrument.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Parcelable {
    private String sn;  // 序列号
    private String video_user_name;  // 用户名
    private String video_user_pwd;  // 用户密碼
    private String video_ip;  // 视频IP
    private int video_port;  // 视频端口号
    private byte video_num;  // 视频通道号
    private byte video_type;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getVideo_user_name() {
        return video_user_name;
    }

    public void setVideo_user_name(String video_user_name) {
        this.video_user_name = video_user_name;
    }

    public String getVideo_user_pwd() {
        return video_user_pwd;
    }

    public void setVideo_user_pwd(String video_user_pwd) {
        this.video_user_pwd = video_user_pwd;
    }

    public String getVideo_ip() {
        return video_ip;
    }

    public void setVideo_ip(String video_ip) {
        this.video_ip = video_ip;
    }

    public int getVideo_port() {
        return video_port;
    }

    public void setVideo_port(int video_port) {
        this.video_port = video_port;
    }

    public byte getVideo_num() {
        return video_num;
    }

    public void setVideo_num(byte video_num) {
        this.video_num = video_num;
    }

    public byte getVideo_type() {
        return video_type;
    }

    public void setVideo_type(byte video_type) {
        this.video_type = video_type;
    }

    public String getDahuaRtsp() {
        StringBuilder rtsp = new StringBuilder();
        rtsp.append("rtsp://").append(video_user_name).append(":")
                .append(video_user_pwd).append("@").append(video_ip)
                .append(":").append(video_port)
                .append("/cam/realmonitor?channel=1").append("&subtype=1&sn=")
                .append(sn).append("0" + video_num).append("000000");
        return rtsp.toString();
    }

    /**
     * Uses the same credentials, host, port and sn suffix as getDahuaRtsp, but with the
     * /h264/ch1/sub/av_stream path and the sn appended after "&".
     */
    public String getHikvisionRtsp() {
        StringBuilder rtsp = new StringBuilder();
        rtsp.append("rtsp://").append(video_user_name).append(":")
                .append(video_user_pwd).append("@").append(video_ip)
                .append(":").append(video_port).append("/h264/ch1/sub/av_stream&sn=")
                .append(sn).append("0" + video_num).append("000000");
        return rtsp.toString();
    }

    public VideoInfo() {

    }

    /**
     * Called through CREATOR; it must read fields in the same order writeToParcel writes them.
     */
    public VideoInfo(Parcel in) {
        sn = in.readString();
        video_user_name = in.readString();
        video_user_pwd = in.readString();
        video_ip = in.readString();
        video_port = in.readInt();
        video_num = in.readByte();
        video_type = in.readByte();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sn);
        dest.writeString(video_user_name);
        dest.writeString(video_user_pwd);
        dest.writeString(video_ip);
        dest.writeInt(video_port);
        dest.writeByte(video_num);
        dest.writeByte(video_type);
    }

    /**
     * The Parcelable contract requires this to rebuild instances; newArray returns an array of i
     * null slots.
     */
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel parcel) {
            return new VideoInfo(parcel);
        }

        @Override
        public VideoInfo[] newArray(int i) {
            return new VideoInfo[i];
        }
    };


}
