/*
 * Binds a list of People to grid cards showing first name, distance in kilometres, a last-seen
 * indicator and a circular picture or gender placeholder. The constructor stores the caller's list
 * and context, builds a Socket.IO client for the backend and initialises Joda-Time. Binding
 * connects the socket, and detaching from the RecyclerView disconnects it. The tap handler is
 * written inline: it opens DetailActivity2 with the person's fields as extras, then builds a JSON
 * visit record from the stored current user and emits it on the socket as a client-visit:message
 * event.
 */
package prirato.zdarma.matcher.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.DetailActivity2;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.CircleTransform;
import prirato.zdarma.matcher.utils.Me;

    public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.MyViewHolder> {
        /**
         * Held by reference, so changes the caller makes show up at the next bind or count; the
         * caller must notify the adapter after editing it.
         */
        private ArrayList<People> mDataset;

        /**
         * Set on each tap from the name extra just written to the Intent, then sent as
         * recipientname. The field is shared across taps, so it holds the latest one.
         */
        private String recipientName;

        public Context mContext;
        /**
         * One client per adapter that carries visit events from every card. If the URL fails to
         * parse, the exception is only logged and this stays null.
         */
        private Socket socket;

    /**
     * JodaTimeAndroid.init supplies the time-zone data that DateTime.now() in onBindViewHolder
     * needs, so it must run before any bind.
     */
    public PeopleAdapter(ArrayList<People> myDataset, Context context) {
        try {
            socket = IO.socket("https://backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
        mDataset = myDataset;
        mContext = context;
        JodaTimeAndroid.init(context);
    }

    /**
     * viewType is ignored. API 19 (KitKat) and lower get small_card_item, and later versions get
     * card_item_grid. Both layouts must hold the ids MyViewHolder looks up.
     */
    @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
            View v;
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.small_card_item, parent, false);
            }
            else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_item_grid, parent, false);
            }
        return new MyViewHolder(v);
    }

        @Override
        public void onBindViewHolder(final MyViewHolder holder,  int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
            // Out-of-range positions skip binding and leave the recycled contents in place.
            if(mDataset.size() <= position || mDataset.size() == 0){
                return;
            }
            final People u;
            // A null entry is treated like a bad position: the trace is printed and binding stops
            // with the old contents still shown.
            try{
                u = mDataset.get(position);
                if(u == null) throw new Exception("Out of boundaries");
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            String name = u.getFirst_name();
            // Shown as a plain integer with a km suffix, with no rounding or conversion: 12
            // becomes "12 km".
            int distance = u.getDistance();
            String imageUrl = u.getPicture();
            final Boolean isMale = u.getGender();

            // Both thresholds are epoch seconds, compared with getOnline() in seconds. Example: a
            // value 10 minutes old beats the 30-minute cut-off and shows online_1. A value 5 hours
            // old falls between the cut-offs and shows not_online_1. A value 12 hours old or more
            // hides the icon.
            DateTime date = DateTime.now();
            Long dateMinutesBack = (date.minusMinutes(30).getMillis()/1000);
            Long dateMinutes = (date.minusMinutes(720).getMillis()/1000);
            try {
                // An unparsable value hides the indicator.
                Long online = Long.parseLong(u.getOnline());
                if (online > dateMinutesBack) {
                    // show online
                    holder.mNotification.setVisibility(View.VISIBLE);
                    Picasso.with(mContext)
                            .load(R.drawable.online_1)
                            .into(holder.mNotification);
                } else if (online > dateMinutes) {//show not online
                    holder.mNotification.setVisibility(View.VISIBLE);
                    Picasso.with(mContext)
                            .load(R.drawable.not_online_1)
                            .into(holder.mNotification);
                } else {
                    holder.mNotification.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                holder.mNotification.setVisibility(View.GONE);
            }
            holder.mTextView.setText(name);
            holder.mText.setText(distance + " km");

            socket.connect();
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    Context context = mContext;
                    // Read at tap time, so moves made since binding are respected. NO_POSITION
                    // (-1) while an update is pending or after removal, or a stale index past the
                    // list end, ends the tap with no action.
                    Integer pos = holder.getAdapterPosition();
                    if(mDataset.size() <= pos || pos == RecyclerView.NO_POSITION){
                        return;
                    }
                    People people = mDataset.get(pos);
                    // The extra keys mirror MatchAdapter's, and both open the same screen.
                    Intent intent = new Intent(context, DetailActivity2.class);
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.name", people.getFirst_name());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture", people.getPicture());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture1", people.getPicture1());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture2", people.getPicture2());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture3", people.getPicture3());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture4", people.getPicture4());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.birthday", people.getUser_birthday());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.about", people.getAbout());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.id", people.get_id());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.education", people.getEducation());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.online", people.getOnline());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.work", people.getWork());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.hobbies", people.getHobbies());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.gender", people.getGender());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.location", people.getLocation());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.androidID", people.getAndroidID());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.iosID", people.getIosID());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.latitude", people.getLatitude());
                    // No FLAG_ACTIVITY_NEW_TASK is set, so mContext must be an Activity for this
                    // launch to work.
                    context.startActivity(intent);

                    // Epoch milliseconds, unlike the seconds used for the online and birthday
                    // values.
                    Date date = new Date();
                    long currentTime = date.getTime();
                    Me me = new Me(mContext);

                    recipientName = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.name");
                    // loadMe() is called once per field. A null profile would throw here after the
                    // detail screen was already queued, and no event would be emitted.
                    String myName = me.loadMe().getFirst_name();
                    String myId = me.loadMe().get_id();
                    // user and username describe the current user, and recipient and recipientname
                    // describe the tapped person. A JSONException is only printed, so the object
                    // is still emitted with whatever keys were put before it.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("user", myId);
                        json.put("recipient", people.get_id());
                        json.put("username", myName);
                        json.put("recipientname", recipientName);
                        json.put("time", currentTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The visit goes out on the adapter's shared socket, which binding connected.
                    // It is sent once per tap that passes the position check.
                    socket.emit("client-visit:message", json);
                }
            });
            // CircleTransform rounds loaded photos, and the placeholders below use
            // setCircular(true) so both look alike. A load still pending for the holder's earlier
            // person is dropped first.
            Picasso.with(mContext).cancelRequest(holder.mImageView);
            // imageUrl must be non-null. When it is empty, gender must be non-null because isMale
            // is unboxed, and false picks the female placeholder.
            if(!(imageUrl.equals(""))){
                Picasso.with(mContext)
                        .load(imageUrl)
                        .transform(new CircleTransform())
                        .into(holder.mImageView);
            }
             else if (isMale) {
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.placeholder_male);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                drw.setCircular(true);
                holder.mImageView.setImageDrawable(drw);
            }
            else{
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.placeholder_female);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                drw.setCircular(true);
                holder.mImageView.setImageDrawable(drw);
            }
        }

    @Override
    public int getItemCount() {
        // A null list gives zero items, so RecyclerView asks for no binds.
        return (mDataset != null ? mDataset.size() : 0);
    }

    /**
     * Bound cards connect the socket; an adapter taken off its list lets it go. Binding connects it
     * again.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        socket.disconnect();
    }

    /**
     * Views are looked up once per inflated card. card_view, tv_text, tv_blah, iv_image and
     * notification must exist in both layouts, or the matching field is null.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public TextView mText;

        public CardView mCardView;
        public ImageView mNotification;

        public MyViewHolder(View v){
            super(v);

            mCardView = v.findViewById(R.id.card_view);
            mTextView = v.findViewById(R.id.tv_text);
            mText = v.findViewById(R.id.tv_blah);
            mImageView = v.findViewById(R.id.iv_image);
            mNotification = v.findViewById(R.id.notification);

        }
    }


    /**
     * Turns an epoch-seconds string into month/day/year text in the default time zone. source must
     * be non-null. An empty string gives an empty string, and non-numeric text throws
     * NumberFormatException.
     */
    private String getDate(String source){
        String date = "";
        if(source.equals("")) {
        }
        else{
            Long l = Long.parseLong(source);
            Date time = new Date(l * 1000L);
            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
            SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
            SimpleDateFormat formatDay = new SimpleDateFormat("dd");
            String year = "";
           if(formatYear.format(time).split("").length > 2){
               year = formatYear.format(time);
           }
           else{
               year= "0" + formatYear.format(time);
           }
            String month = "";
            if(formatMonth.format(time).split("").length > 2){
                month = formatMonth.format(time);
            }
            else{
                month = "0" +formatMonth.format(time);
            }
            String day = "";
            if(formatDay.format(time).split("").length > 2){
                day = formatDay.format(time);
            }
            else{
                day = "0" +formatDay.format(time);
            }
           date = month + "/" + day + "/" + year;
        }
        return date;
    }

    /**
     * Shows a long toast. Any exception is printed and swallowed, so the caller is never
     * interrupted.
     */
    private void makeToast(String toast){
        try {
            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }}
