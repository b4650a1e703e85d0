/* Stand-in for the earphone SDK's popup model info: each CREATOR reads the fields in their parcel order. */
package com.meizu.bluetooth.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MzfpModelInfoBean implements Parcelable {
    public boolean success;
    public String message;
    public int code;
    public ModelData data;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(message);
        dest.writeInt(code);
        dest.writeParcelable(data, flags);
    }

    public static final Creator<MzfpModelInfoBean> CREATOR = new MzfpModelInfoBeanCreator();

    /** Public, as the popup reads it by reflection. */
    public static final class MzfpModelInfoBeanCreator implements Creator<MzfpModelInfoBean> {
        @Override
        public MzfpModelInfoBean createFromParcel(Parcel in) {
            MzfpModelInfoBean bean = new MzfpModelInfoBean();
            bean.success = in.readByte() != 0;
            bean.message = in.readString();
            bean.code = in.readInt();
            bean.data = in.readParcelable(ModelData.class.getClassLoader(), ModelData.class);
            return bean;
        }

        @Override
        public MzfpModelInfoBean[] newArray(int size) {
            return new MzfpModelInfoBean[size];
        }
    }

    public static class ModelData implements Parcelable {
        public int id;
        public String brand;
        public String series;
        public String color;
        public int type;
        public Parcelable extra;
        public String modelId;
        public String name;
        public String description;
        public int version;
        public List<ResourceItem> resources;
        public String updateTime;
        public String link;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(brand);
            dest.writeString(series);
            dest.writeString(color);
            dest.writeInt(type);
            dest.writeParcelable(extra, flags);
            dest.writeString(modelId);
            dest.writeString(name);
            dest.writeString(description);
            dest.writeInt(version);
            dest.writeTypedList(resources);
            dest.writeString(updateTime);
            dest.writeString(link);
        }

        public static final Creator<ModelData> CREATOR = new ModelDataCreator();

        /** Public, as the popup reads it by reflection. */
        public static final class ModelDataCreator implements Creator<ModelData> {
            @Override
            public ModelData createFromParcel(Parcel in) {
                ModelData data = new ModelData();
                data.id = in.readInt();
                data.brand = in.readString();
                data.series = in.readString();
                data.color = in.readString();
                data.type = in.readInt();
                data.extra = in.readParcelable(ModelData.class.getClassLoader());
                data.modelId = in.readString();
                data.name = in.readString();
                data.description = in.readString();
                data.version = in.readInt();
                data.resources = in.createTypedArrayList(ResourceItem.CREATOR);
                data.updateTime = in.readString();
                data.link = in.readString();
                return data;
            }

            @Override
            public ModelData[] newArray(int size) {
                return new ModelData[size];
            }
        }
    }

    public static class ResourceItem implements Parcelable {
        public String url;
        public String type;
        public String md5;
        public List<String> tags;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(type);
            dest.writeString(md5);
            dest.writeStringList(tags);
        }

        public static final Creator<ResourceItem> CREATOR = new ResourceItemCreator();

        /** Public, as the popup reads it by reflection. */
        public static final class ResourceItemCreator implements Creator<ResourceItem> {
            @Override
            public ResourceItem createFromParcel(Parcel in) {
                ResourceItem item = new ResourceItem();
                item.url = in.readString();
                item.type = in.readString();
                item.md5 = in.readString();
                item.tags = in.createStringArrayList();
                return item;
            }

            @Override
            public ResourceItem[] newArray(int size) {
                return new ResourceItem[size];
            }
        }
    }
}
