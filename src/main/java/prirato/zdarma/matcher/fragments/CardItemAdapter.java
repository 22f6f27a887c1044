/*
 * Binds each People item to a swipeable card. A card shows the first name with an age worked out
 * from a Unix-seconds birthday, a last-seen badge, distance, three percentage scores, work, and a
 * photo that falls back to a gender placeholder. The yes button sends a "yes" review and emits a
 * like event, and the no button sends a "no" review plus a visit request and emits a visit event;
 * both first swipe the card stack over a socket.io socket. The socket and four id/name fields are
 * shared by every card: the constructor creates the socket, getView connects it on each bind, and
 * each click replaces it before emitting. A ViewHolder kept in the view's tag saves the lookups
 * for recycled views.
 */
package prirato.zdarma.matcher.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.internals.CardStackView;
import prirato.zdarma.matcher.internals.SwipeDirection;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.requests.ReviewRequest;
import prirato.zdarma.matcher.requests.VisitRequest;
import prirato.zdarma.matcher.utils.Me;

/**
 * Items are added through the inherited ArrayAdapter methods, and getView reads them by position
 * and inflates its own layout.
 */
public class CardItemAdapter extends ArrayAdapter<People> {
    private People people;
    /**
     * myId, username, name and userid are rewritten on every button click just before they go into
     * the JSON payload, so they hold the values of the last card acted on, not of any particular
     * card.
     */
    private String myId;
    private String username;
    private String userid;
    private String name;
    /**
     * Same object as activity, kept as a Context for Picasso's badge loads and for makeToast.
     */
    public Context mContext;
    /**
     * Shared by all cards and both click handlers: it is set here, connected in every getView
     * call, and replaced with a new instance by each button click.
     */
    private Socket socket;
    private Activity activity;
    private CardStackView cardStackView;

    public CardItemAdapter(Activity activity, CardStackView cardStackView) {
        // Resource id 0 is passed because getView inflates item_card itself instead of using the
        // inherited inflation.
        super(activity, 0);
        try {
            socket = IO.socket("https://backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
        this.activity = activity;
        this.mContext = activity;
        this.cardStackView = cardStackView;
    }

    @Override
    @NonNull
    public View getView(final int position, View contentView, @NonNull ViewGroup parent) {
        final ViewHolder holder;
        // A null contentView means no view can be reused, so one is inflated and its holder is
        // stored in the tag. A recycled view brings its holder back, and every field below must
        // then be set again, or the previous person's text and images would remain.
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.item_card, parent, false);
            holder = new ViewHolder(contentView);
            contentView.setTag(holder);
        }
        else {
            holder = (ViewHolder) contentView.getTag();
        }

        final People spot = getItem(position);
        final Boolean isMale = spot.getGender();
        // Called on every bind of any card, against the shared socket field.
        socket.connect();

        try {
            // The birthday is a string of Unix seconds. A null value or that exact string skips
            // the age, and only the first name is shown. Any parse failure is caught, and the name
            // is then shown alone.
            if (spot.getUser_birthday() != null && !spot.getUser_birthday().equals("791685555")) {
                Long birth = Long.parseLong(spot.getUser_birthday());
                // The seconds are multiplied as long values, giving the milliseconds Date expects.
                Date time = new Date(birth * 1000L);

                // The three formatters use the device's default time zone, so the calendar day
                // rebuilt below is the local one, and the same seconds can land on different days
                // in zones east and west of UTC.
                SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
                String year = formatYear.format(time);
                SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
                String month = formatMonth.format(time);
                SimpleDateFormat formatDay = new SimpleDateFormat("dd");
                String day = formatDay.format(time);

                LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                LocalDate now = new LocalDate();
                // yearsBetween counts only completed years, so a birthday one day short of its
                // 30th anniversary still shows 29, and a birthday later than today gives a
                // negative number.
                Years age = Years.yearsBetween(dt, now);
                holder.name.setText(spot.getFirst_name() + ", " + age.getYears());
            }
            else {
                holder.name.setText(spot.getFirst_name());
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.name.setText(spot.getFirst_name());
        }

        DateTime date = DateTime.now();

        // Online status: seen within the last 30 minutes, within the last 12 hours, or neither
        Long dateMinutesBack = date.minusMinutes(30).getMillis() / 1000L;
        Long dateMinutes = date.minusMinutes(720).getMillis() / 1000L;

        try {
            // A non-numeric online value throws here and is caught, which hides the badge.
            Long online = Long.parseLong(spot.getOnline());
            // online is compared as Unix seconds against the two cutoffs. With now at 100,000
            // seconds the cutoffs are 98,200 and 56,800, so online 99,000 shows online_1, 60,000
            // shows not_online_1, and 50,000 hides the badge.
            if (online > dateMinutesBack) {
                // Visibility is set back to VISIBLE each time because a recycled view may have
                // been hidden for an earlier person.
                holder.mNotification.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(R.drawable.online_1).into(holder.mNotification);
            }
            else if (online > dateMinutes) {
                holder.mNotification.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(R.drawable.not_online_1).into(holder.mNotification);
            }
            else
                holder.mNotification.setVisibility(View.GONE);


        } catch (Exception e) {
            e.printStackTrace();
            holder.mNotification.setVisibility(View.GONE);
        }

        // Distance is printed as People delivers it, followed by the localized km label. The three
        // scores below get a percent sign appended.
        holder.distance.setText(spot.getDistance() + " " + getContext().getResources().getString(R.string.km));
        holder.match.setText(getContext().getResources().getString(R.string.compatibility));
        holder.number1.setText(getContext().getResources().getString(R.string.number1) + ": " + spot.getNumber1() + " %");
        holder.number2.setText(getContext().getResources().getString(R.string.number2) + ": " + spot.getNumber2() + " %");
        holder.number3.setText(getContext().getResources().getString(R.string.number3) + ": " + spot.getNumber3() + " %");
        holder.work.setText(spot.getWork());

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "yes" review is sent right away and again from the delayed handler below,
                // with the current user's id read from Me each time.
                ReviewRequest reviewRequest = new ReviewRequest(activity, new Me(getContext()).loadMe().get_id(), spot.get_id(), "yes");
                reviewRequest.makeRequest();
                try {
                    // A new socket object replaces the shared field and the card stack swipes
                    // right. The new socket is then disconnected and connected before the like
                    // event is emitted on it.
                    socket = IO.socket("https://backend.example/");
                    cardStackView.swipe(new Point(8000, 0), SwipeDirection.Right);
                    socket.disconnect();
                    socket.connect();
                } catch (URISyntaxException e) {
                    Log.d("myTag", e.getMessage());
                }
                // Payload keys: the user's own id and first name go in as user and username, and
                // the card's id and first name as recipient and recipientname. time is in
                // milliseconds, unlike the seconds used for birthday and online.
                JSONObject json = new JSONObject();
                try {
                    Date date = new Date();
                    long currentTime = date.getTime();

                    Me me = new Me(getContext());
                    myId = me.loadMe().get_id();
                    username = me.loadMe().getFirst_name();
                    name = spot.getFirst_name();
                    userid = spot.get_id();
                    json.put("user", myId);
                    json.put("recipient", userid);
                    json.put("username", username);
                    json.put("recipientname", name);
                    json.put("time", currentTime);

                    socket.emit("client-like:message", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The no-argument Handler posts to the looper of the thread that handles the
                // click, the UI thread, so the second review request runs there 300 ms later.
                final Handler handler = new Handler();


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReviewRequest reviewRequest = new ReviewRequest(activity, new Me(getContext()).loadMe().get_id(), spot.get_id(), "yes");
                        reviewRequest.makeRequest();
                    }
                }, 300);

            }
        });

        holder.block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same reconnect sequence as the yes button, but the stack swipes left and two
                    // requests are made: a "no" review and a "yes" visit, both for this card's id.
                    socket = IO.socket("https://backend.example/");
                    cardStackView.swipe(new Point(-8000, 0), SwipeDirection.Left);
                    ReviewRequest reviewRequest = new ReviewRequest(activity, new Me(getContext()).loadMe().get_id(), spot.get_id(), "no");
                    reviewRequest.makeRequest();
                    VisitRequest visitRequest = new VisitRequest(activity, new Me(getContext()).loadMe().get_id(), spot.get_id(), "yes");
                    visitRequest.makeRequest();
                    socket.disconnect();
                    socket.connect();
                } catch (URISyntaxException e) {
                    Log.d("myTag", e.getMessage());
                }
                JSONObject json = new JSONObject();
                try {
                    Date date = new Date();
                    long currentTime = date.getTime();

                    Me me = new Me(getContext());
                    myId = me.loadMe().get_id();
                    username = me.loadMe().getFirst_name();
                    name = spot.getFirst_name();
                    userid = spot.get_id();
                    json.put("user", myId);
                    // recipient comes straight from spot here, where the yes handler goes through
                    // the userid field; both give the same id.
                    json.put("recipient", spot.get_id());
                    json.put("username", username);
                    json.put("recipientname", name);
                    json.put("time", currentTime);

                    socket.emit("client-visit:message", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });



        final String imageUrl = spot.getPicture();
        // An empty URL skips Picasso and goes straight to the gender placeholder. When the gender
        // is null, no placeholder is set in either branch, and the image stays empty.
        if (!imageUrl.equals("")) {
            // fit() waits until the ImageView is measured and scales the photo to its bounds, and
            // centerCrop() fills those bounds by cropping the overflow. On failure, onError swaps
            // in the gender placeholder.
            Picasso.with(activity).load(imageUrl).fit().centerCrop().into(holder.image, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    if (isMale != null) {
                        if (isMale) {
                            Log.d("Picasso", "Image load failed");
                            // The placeholder is decoded from resources on each failure and
                            // wrapped in a RoundedBitmapDrawable before being set.
                            Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_male);
                            RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                            holder.image.setImageDrawable(drw);
                        } else {
                            Log.d("Picasso", "Image load failed");
                            Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_female);
                            RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                            holder.image.setImageDrawable(drw);
                        }
                    }
                }
            });
        }
        else {
            // A load still pending for the view's earlier person is dropped, and the image cleared.
            Picasso.with(activity).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
            if (isMale != null) {
                if (isMale) {
                    Log.d("Picasso", "Image load failed");
                    Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_male);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                    holder.image.setImageDrawable(drw);
                } else {
                    Log.d("Picasso", "Image load failed");
                    Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_female);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                    holder.image.setImageDrawable(drw);
                }
            }
        }

        return contentView;
    }

    private void removeFirst() {
    }

    /**
     * Shows text as a long toast on mContext; any exception while building or showing it is
     * printed and not rethrown.
     */
    private void makeToast(String text) {
        try {
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(mContext, text, duration);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the card's child views so that findViewById runs once per inflated view rather than on
     * every bind.
     */
    private class ViewHolder {
        public TextView name;
        public TextView about;
        public TextView distance;
        public TextView match;
        public TextView number1;
        public TextView number2;
        public TextView number3;
        public TextView work;
        public TextView education;
        public ImageView mNotification;
        public ImageView image;
        public ImageButton button;
        public ImageButton block;


        /**
         * Looks up ids from the item_card layout. The two image buttons found here receive new
         * click listeners on every bind.
         */
        public ViewHolder(View view) {

            name = view.findViewById(R.id.item_card_name);
            distance = view.findViewById(R.id.item_card_distance);
            match = view.findViewById(R.id.match);
            number1 = view.findViewById(R.id.item_card_number1);
            number2 = view.findViewById(R.id.item_card_number2);
            number3 = view.findViewById(R.id.item_card_number3);
            work = view.findViewById(R.id.item_card_work);
            mNotification = view.findViewById(R.id.notification);
            image = view.findViewById(R.id.item_card_image);
            button = view.findViewById(R.id.buttonYes_1);
            block = view.findViewById(R.id.buttonNo_1);

        }
    }
}
