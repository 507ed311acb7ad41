/*
 * ORMLite entity for the plate table, with a random UUID id, a name, and create and update dates.
 * Its card list is not a column: code outside fills it, as App.initData does from CardService.
 * Cards are matched by id rather than by object identity, so a Card loaded again from the database
 * still finds its place.
 */
package com.seltarel.app.makeachoice.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 分组: 一个转盘. 它的卡片另存在 card 表中, cards 只在内存里.
 */
@DatabaseTable(tableName = "plate")
public class Plate {
    @DatabaseField(id = true)
    private UUID id = UUID.randomUUID();
    @DatabaseField
    private String name;
    @DatabaseField
    private Date create;
    @DatabaseField
    private Date update;

    /**
     * Starts as an empty list rather than null, so getCards().size() works before any cards are
     * loaded.
     */
    private List<Card> cards = new ArrayList<Card>();

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreate(Date create) {
        this.create = create;
    }

    public void setUpdate(Date update) {
        this.update = update;
    }

    public List<Card> getCards() {
        return cards;
    }

    public void setCards(List<Card> cards) {
        this.cards = cards;
    }

    /**
     * 按 id 查找卡片的位置, 没有时返回 -1
     */
    public int indexOfCard(Card card) {
        // Ids are compared with equals, so a separate Card instance with the same id matches; the
        // first match wins.
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getId().equals(card.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Changes only the in-memory list. A card that is not present is ignored.
     */
    public void remove(Card card) {
        int i = indexOfCard(card);
        if (i != -1) {
            cards.remove(i);
        }
    }
}
