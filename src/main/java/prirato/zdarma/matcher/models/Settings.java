/*
 * Serializable bundle of matching filters: which of men and women and of sex, love and friendship
 * are wanted, age and distance ranges as lower and upper bounds, and a language. Every value is
 * boxed, so any of them may be null, and a caller that unboxes a getter's result must check for
 * that first. Because the class implements Serializable, it can travel in an Intent extra or a
 * Bundle.
 */
package prirato.zdarma.matcher.models;

import java.io.Serializable;

public class Settings implements Serializable {
    private Boolean men;
    private Boolean women;
    private Boolean sex;
    private Boolean love;
    private Boolean friendship;
    /**
     * Lower and upper age bounds. They are stored exactly as given, so the pair may arrive
     * reversed or null.
     */
    private Long ageDown;
    private Long ageTop;
    /**
     * Distance bounds likewise, except that distanceTop has a getter but no setter, so only the
     * constructor sets it.
     */
    private Long distanceDown;
    private Long distanceTop;
    private String language;

    /**
     * Takes the ten values in field order and stores them with no range or null check.
     */
    public Settings(Boolean men, Boolean women, Boolean sex, Boolean love, Boolean friendship, Long ageDown, Long ageTop, Long distanceDown, Long distanceTop, String language) {
        this.men = men;
        this.women = women;
        this.sex = sex;
        this.love = love;
        this.friendship = friendship;
        this.ageDown = ageDown;
        this.ageTop = ageTop;
        this.distanceDown = distanceDown;
        this.distanceTop = distanceTop;
        this.language = language;
    }

    public Long getAgeDown() {
        return ageDown;
    }

    public void setAgeDown(Long ageDown) {
        this.ageDown = ageDown;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Long getAgeTop() {
        return ageTop;
    }

    public void setAgeTop(Long ageTop) {
        this.ageTop = ageTop;
    }

    public Long getDistanceDown() {
        return distanceDown;
    }

    public void setDistanceDown(Long distanceDown) {
        this.distanceDown = distanceDown;
    }

    public Long getDistanceTop() {
        return distanceTop;
    }

    public Boolean getWomen() {
        return women;
    }

    public void setWomen(Boolean women) {
        this.women = women;
    }

    public Boolean getMen() {
        return men;
    }

    public void setMen(Boolean men) {
        this.men = men;
    }

    public Boolean getSex() {
        return sex;
    }

    public void setSex(Boolean sex) {
        this.sex = sex;
    }

    public Boolean getLove() {
        return love;
    }

    public void setLove(Boolean love) {
        this.love = love;
    }

    public Boolean getFriendship() {
        return friendship;
    }

    public void setFriendship(Boolean friendship) {
        this.friendship = friendship;
    }



}
