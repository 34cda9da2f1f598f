/*
 * Base class for the feed cards, plus the factory that picks and builds them. typeOf maps a forum
 * item to a CardType, and create builds the matching subclass for a fragment or an activity host.
 * A subclass builds its view in createView and fills it in bind. A card holds exactly one host;
 * context, resources and activity starts go through the fragment when there is one. The owner
 * adapter, set with setOwner before binding, supplies image loaders through lookup and the
 * sourceShown flag the cards read.
 */
package com.lorsalix.mamamia2.view.card;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.view.BaseFragment;

public abstract class Card {
    /**
     * Each type carries an int code; fromCode maps a code back to its type.
     */
    public static enum CardType {
        INVALID(0),
        NEWS_0IMG(1), // 新闻0图
        NEWS_1IMG(2), // 新闻1图
        NEWS_1IMG_RIGHT(3), // 新闻向右对齐一图
        NEWS_2IMG(4), // 新闻2图
        NEWS_3IMG(5), // 新闻3图
        FORUM_0IMG(6), // 问答0图
        FORUM_1IMG(7), // 问答1图
        FORUM_1IMG_RIGHT(8), // 问答向右对齐一图
        FORUM_2IMG(9), // 问答2图
        FORUM_3IMG(10), // 问答3图
        WIKI_0IMG(11), // WIKI 0图
        WIKI_1IMG(12), // WIKI 1图
        WIKI_1IMG_LEFT(13), // WIKI 左对齐一图
        CLINIC(14),
        ASKS_0IMG(15), // 答问0图
        ASKS_1IMG(16), // 答问1图
        ASKS_FOLLOW(17), // 账号关注
        ASKS_INVITE(18), // 邀请
        /**
         * COUNT is the code after the last real type; fromCode returns INVALID for it, as for 0
         * and any unknown code such as 42.
         */
        COUNT(19),
        ;

        private int code;

        private CardType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Linear search over the known types, for example code 17 gives ASKS_FOLLOW.
         */
        public static CardType fromCode(int code) {
            if (code == NEWS_0IMG.getCode()) {
                return NEWS_0IMG;
            } else if (code == NEWS_1IMG.getCode()) {
                return NEWS_1IMG;
            } else if (code == NEWS_2IMG.getCode()) {
                return NEWS_2IMG;
            } else if (code == NEWS_3IMG.getCode()) {
                return NEWS_3IMG;
            } else if (code == NEWS_1IMG_RIGHT.getCode()) {
                return NEWS_1IMG_RIGHT;
            } else if (code == FORUM_0IMG.getCode()) {
                return FORUM_0IMG;
            } else if (code == FORUM_1IMG.getCode()) {
                return FORUM_1IMG;
            } else if (code == FORUM_2IMG.getCode()) {
                return FORUM_2IMG;
            } else if (code == FORUM_3IMG.getCode()) {
                return FORUM_3IMG;
            } else if (code == FORUM_1IMG_RIGHT.getCode()) {
                return FORUM_1IMG_RIGHT;
            } else if (code == WIKI_0IMG.getCode()) {
                return WIKI_0IMG;
            } else if (code == WIKI_1IMG.getCode()) {
                return WIKI_1IMG;
            } else if (code == WIKI_1IMG_LEFT.getCode()) {
                return WIKI_1IMG_LEFT;
            } else if (code == CLINIC.getCode()) {
                return CLINIC;
            }else if (code == ASKS_0IMG.getCode()) {
                return ASKS_0IMG;
            }else if (code == ASKS_1IMG.getCode()) {
                return ASKS_1IMG;
            }else if (code == ASKS_FOLLOW.getCode()) {
                return ASKS_FOLLOW;
            }else if (code == ASKS_INVITE.getCode()) {
                return ASKS_INVITE;
            }
            return INVALID;
        }
    }

    private CardType type;

    private AppActivity activity;
    private BaseFragment fragment;

    /**
     * Types without a case, namely INVALID, NEWS_2IMG, FORUM_2IMG and COUNT, leave card null; a
     * null type makes the switch throw NullPointerException.
     */
    public static Card create(CardType type, BaseFragment fragment) {
        Card card = null;
        switch (type) {
            case NEWS_0IMG:
                card = new NewsCardNoImg(type, fragment);
                break;
            case NEWS_1IMG:
                card = new NewsCard1Img(type, fragment);
                break;
            case NEWS_1IMG_RIGHT:
                card = new NewsCard1ImgRight(type, fragment);
                break;
            case NEWS_3IMG:
                card = new NewsCard3Img(type, fragment);
                break;
            case WIKI_0IMG:
                card = new WikiCardNoImg(type, fragment);
                break;
            case WIKI_1IMG:
                card = new WikiImageCard(type, fragment);
                break;
            case WIKI_1IMG_LEFT:
                card = new WikiTextImageCard(type, fragment);
                break;
            case CLINIC:
                card = new ClinicTitleCard(type, fragment);
                break;
            case FORUM_0IMG:
                card = new ForumCardNoImg(type, fragment);
                break;
            case FORUM_1IMG:
                card = new ForumCard1Img(type, fragment);
                break;
            case FORUM_1IMG_RIGHT:
                card = new ForumCard1ImgRight(type, fragment);
                break;
            case FORUM_3IMG:
                card = new ForumCard3Img(type, fragment);
                break;
            case ASKS_0IMG:
                card = new CardAsks0ImgHolder(type, fragment);
                break;
            case ASKS_1IMG:
                card = new AsksImageCard(type, fragment);
                break;
            case ASKS_FOLLOW:
                card = new AsksFollowCard(type, fragment);
                break;
            case ASKS_INVITE:
                card = new AsksInviteCard(type, fragment);
                break;
        }
        return card;
    }

    /**
     * Same mapping as the fragment factory, with the activity as host.
     */
    public static Card create(CardType type, AppActivity activity) {
        Card card = null;
        switch (type) {
            case NEWS_0IMG:
                card = new NewsCardNoImg(type, activity);
                break;
            case NEWS_1IMG:
                card = new NewsCard1Img(type, activity);
                break;
            case NEWS_1IMG_RIGHT:
                card = new NewsCard1ImgRight(type, activity);
                break;
            case NEWS_3IMG:
                card = new NewsCard3Img(type, activity);
                break;
            case WIKI_0IMG:
                card = new WikiCardNoImg(type, activity);
                break;
            case WIKI_1IMG:
                card = new WikiImageCard(type, activity);
                break;
            case WIKI_1IMG_LEFT:
                card = new WikiTextImageCard(type, activity);
                break;
            case CLINIC:
                card = new ClinicTitleCard(type, activity);
                break;
            case FORUM_0IMG:
                card = new ForumCardNoImg(type, activity);
                break;
            case FORUM_1IMG:
                card = new ForumCard1Img(type, activity);
                break;
            case FORUM_1IMG_RIGHT:
                card = new ForumCard1ImgRight(type, activity);
                break;
            case FORUM_3IMG:
                card = new ForumCard3Img(type, activity);
                break;
            case ASKS_0IMG:
                card = new CardAsks0ImgHolder(type, activity);
                break;
            case ASKS_1IMG:
                card = new AsksImageCard(type, activity);
                break;
            case ASKS_FOLLOW:
                card = new AsksFollowCard(type, activity);
                break;
            case ASKS_INVITE:
                card = new AsksInviteCard(type, activity);
                break;
        }
        return card;
    }

    /**
     * Works from the item's class and, for a PostInfo, its board type code and image count;
     * BoardEntry and BoardRef get the follow and invite cards, and anything else, or an unlisted
     * board type, gives INVALID, for which create returns null.
     */
    public static CardType typeOf(ForumApi.BaseItem item) {
        CardType type = CardType.INVALID;
        if (item instanceof ForumApi.PostInfo) {
            final ForumApi.PostInfo info = (ForumApi.PostInfo) item;
            final AppConfig.BoardType bt = AppConfig.BoardType.fromCode(info.post.type);
            switch (bt) {
                case NEWS:
                    // News with 0 images gives NEWS_0IMG, 1 or 2 give NEWS_1IMG_RIGHT, and 3 or
                    // more give NEWS_3IMG.
                    if (info.post.images.size() == 0) {
                        type = CardType.NEWS_0IMG;
                    } else if (info.post.images.size() == 1) {
                        type = CardType.NEWS_1IMG_RIGHT;
                    } else if (info.post.images.size() == 2) {
                        type = CardType.NEWS_1IMG_RIGHT;
                    } else {
                        type = CardType.NEWS_3IMG;
                    }
                    break;
                case WIKI:
                    // Wiki posts always get the left-image layout, whatever their image count.
                    type = CardType.WIKI_1IMG_LEFT;
                    break;
                case CLINIC:
                    type = CardType.CLINIC;
                    break;
                case FORUM:
                    // Forum posts follow the news rule: 2 images give FORUM_1IMG_RIGHT, and 5 give
                    // FORUM_3IMG.
                    if (info.post.images.size() == 0) {
                        type = CardType.FORUM_0IMG;
                    } else if (info.post.images.size() == 1) {
                        type = CardType.FORUM_1IMG_RIGHT;
                    } else if (info.post.images.size() == 2) {
                        type = CardType.FORUM_1IMG_RIGHT;
                    } else {
                        type = CardType.FORUM_3IMG;
                    }
                    break;
                case ASKS:
                    // Asks posts always map to ASKS_0IMG, whatever their image count.
                    type = CardType.ASKS_0IMG;
                    break;
                default:
                    break;
            }
        }else if(item instanceof ForumApi.BoardEntry) {
            type = CardType.ASKS_FOLLOW;
        }else if(item instanceof ForumApi.BoardRef) {
            type = CardType.ASKS_INVITE;
        }
        return type;
    }

    /**
     * Only the activity is set; fragment stays null, so the helpers below use the activity.
     */
    protected Card(CardType type, AppActivity activity) {
        this.type = type;
        this.activity = activity;
    }

    /**
     * Only the fragment is set; the activity is filled in later from it by getActivity.
     */
    protected Card(CardType type, BaseFragment fragment) {
        this.type = type;
        this.fragment = fragment;
    }

    public abstract View createView(View convertView, ViewGroup parent);

    public abstract void bind(Object data);

    /**
     * On first use with a fragment host, the fragment's activity is cast and cached; while it is
     * null, the next call tries again.
     */
    public AppActivity getActivity() {
        if(activity == null && fragment != null)
            activity = (BaseActivity) fragment.getActivity();
        return this.activity;
    }

    public Context getContext() {
        // Prefers the fragment; with an activity host the activity itself is the context.
        return this.fragment != null ? this.fragment.getContext() : activity;
    }

    public Resources getResources() {
        return this.fragment != null ? this.fragment.getResources() : activity.getResources();
    }

    /**
     * The request codes the cards pass here are 0, 100, 102 and 103.
     */
    public void startForResult(Intent intent, int requestCode) {
        if(fragment != null){
            fragment.startActivityForResult(intent, requestCode);
        }else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void setPosition(int position){
        this.position = position;
    }

    public void setOwner(BaseListAdapter owner){
        this.owner = owner;
    }

    /**
     * Delegates to the owner adapter, so setOwner must have run, or this throws
     * NullPointerException.
     */
    public BaseImageLoader lookup(String name) {
        return getOwner().findDataSource(name);
    }

    public BaseListAdapter getOwner() {
        return this.owner;
    }

    private BaseListAdapter owner;
    /**
     * Stays -2 until setPosition is called.
     */
    private int position = -2;
}
