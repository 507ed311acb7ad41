/*
 * ORMLite entity for the card table: each DatabaseField becomes a column, and id is the primary
 * key. A new Card gets a random UUID when it is built, so it has an identity before it is saved.
 * plateId ties the card to its Plate row, and weight and plateId can only be set, not read,
 * through this class.
 */
package com.seltarel.app.makeachoice.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * 转盘上的一张卡片: 文字卡片用 text 和 color 画出, 图片卡片的 image 和 thumb 是 Base64 的图片.
 */
@DatabaseTable(tableName = "card")
public class Card {
    public enum Type {
        Text, Picture
    }

    @DatabaseField(id = true)
    private UUID id = UUID.randomUUID();
    @DatabaseField
    private int color;
    @DatabaseField
    private UUID plateId;
    @DatabaseField
    private String text;
    @DatabaseField
    private Type type;
    @DatabaseField
    private int weight;
    /**
     * LONG_STRING is used because Base64 image text easily exceeds the default string column width
     * of 255.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String image;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String thumb;

    public UUID getId() {
        return id;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPlateId(UUID plateId) {
        this.plateId = plateId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
