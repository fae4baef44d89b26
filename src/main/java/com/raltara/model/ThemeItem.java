/*
 * Holds one theme entry as Strings and int flags, and it can be written with Java serialization.
 * fromJson fills it from a server entry. Names, images, video, the outside flag and the
 * description come from a nested "material" object, and the ordering and flag ints come from the
 * top level. An absent or JSON-null key leaves the field at null or 0. A null argument or any JSON
 * type error gives null instead of a partly filled object.
 */
package com.raltara.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeItem implements Serializable {
    private String big_image_url;
    /**
     * The int fields are stored exactly as received. ThemeManager only reads is_outside, and
     * treats 1 as an outside theme.
     */
    private int is_voice;
    private String small_image_url;
    private int is_lock;
    private String video_url;
    private int is_outside;
    /**
     * Filled from the JSON key "out_big_image", which is the one field whose name differs from its
     * key.
     */
    private String big_out_img;
    private String desc;
    private int index;
    private int sort_num;
    private int is_new;
    private int is_hot;
    private int bat_id;
    private String item_name;


    public static ThemeItem fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            ThemeItem theme = new ThemeItem();
            // Without "material", the names, URLs, outside flag and description all stay null or
            // 0.
            if (!jsonObject.isNull("material")) {
                JSONObject material = jsonObject.getJSONObject("material");
                // isNull is true both for an absent key and for JSON null, so getString is never
                // called on a missing key, which would throw.
                if (!material.isNull("item_name"))
                    theme.setItem_name(material.getString("item_name"));
                if (!material.isNull("small_image_url"))
                    theme.setSmall_image_url(material.getString("small_image_url"));
                if (!material.isNull("big_image_url"))
                    theme.setBig_image_url(material.getString("big_image_url"));
                if (!material.isNull("video_url"))
                    theme.setVideo_url(material.getString("video_url"));
                if (!material.isNull("is_outside"))
                    theme.setIs_outside(material.getInt("is_outside"));
                if (!material.isNull("out_big_image"))
                    theme.setBig_out_img(material.getString("out_big_image"));
                if (!material.isNull("desc"))
                    theme.setDesc(material.getString("desc"));
            }
            // These keys sit on the entry itself, not inside "material".
            if (!jsonObject.isNull("index"))
                theme.setIndex(jsonObject.getInt("index"));
            if (!jsonObject.isNull("is_lock"))
                theme.setIs_lock(jsonObject.getInt("is_lock"));
            if (!jsonObject.isNull("is_voice"))
                theme.setIs_voice(jsonObject.getInt("is_voice"));
            if (!jsonObject.isNull("sort_num"))
                theme.setSort_num(jsonObject.getInt("sort_num"));
            if (!jsonObject.isNull("is_hot"))
                theme.setIs_hot(jsonObject.getInt("is_hot"));
            if (!jsonObject.isNull("is_new"))
                theme.setIs_new(jsonObject.getInt("is_new"));
            if (!jsonObject.isNull("bat_id"))
                theme.setBat_id(jsonObject.getInt("bat_id"));
            // The item is returned only if every read above succeeded.
            return theme;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException. The partly built item is dropped.
        return null;
    }


    /**
     * The accessors keep the JSON key spellings, so each one maps to a server key except
     * big_out_img.
     */
    public int getBat_id() {
        return bat_id;
    }

    public String getBig_image_url() {
        return big_image_url;
    }

    public String getBig_out_img() {
        return big_out_img;
    }

    public String getDesc() {
        return desc;
    }

    public int getIndex() {
        return index;
    }

    public int getIs_hot() {
        return is_hot;
    }

    public int getIs_lock() {
        return is_lock;
    }

    public int getIs_new() {
        return is_new;
    }

    public int getIs_outside() {
        return is_outside;
    }

    public int getIs_voice() {
        return is_voice;
    }

    public String getItem_name() {
        return item_name;
    }

    public String getSmall_image_url() {
        return small_image_url;
    }

    public int getSort_num() {
        return sort_num;
    }

    public String getVideo_url() {
        return video_url;
    }

    /**
     * Setters do no validation. fromJson and resetDefaultThemes are the shown callers, and the
     * latter sets only the video, images and name.
     */
    public void setBat_id(int bat_id) {
        this.bat_id = bat_id;
    }

    public void setBig_image_url(String big_image_url) {
        this.big_image_url = big_image_url;
    }

    public void setBig_out_img(String big_out_img) {
        this.big_out_img = big_out_img;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIs_hot(int is_hot) {
        this.is_hot = is_hot;
    }

    public void setIs_lock(int is_lock) {
        this.is_lock = is_lock;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public void setIs_outside(int is_outside) {
        this.is_outside = is_outside;
    }

    public void setIs_voice(int is_voice) {
        this.is_voice = is_voice;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public void setSmall_image_url(String small_image_url) {
        this.small_image_url = small_image_url;
    }

    public void setSort_num(int sort_num) {
        this.sort_num = sort_num;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }
}
