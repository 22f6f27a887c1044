/*
 * Binds a list of People to RecyclerView cards and opens a detail screen when a card is tapped.
 * The constructor keeps the caller's list and context, creates a Socket.IO client for a fixed
 * backend URL and initialises Joda-Time, which the age and last-seen code in onBindViewHolder
 * depends on. Each bind reads one entry, fills in the name with age, the status icon and the
 * picture, connects the socket and sets a click listener that hands the holder to openDetail.
 * openDetail copies the person's fields into Intent extras, starts DetailActivity2, then builds a
 * JSON visit record from the stored current user. The socket is disconnected when the adapter
 * leaves its RecyclerView.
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
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.DetailActivity2;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Me;

/**
 * Lists People as cards showing first name with age, an online indicator and a picture or gender
 * placeholder; tapping a card opens DetailActivity2 for that entry.
 */
public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MyViewHolder> {
    /**
     * Held by reference, not copied, so edits the caller makes appear at the next bind or
     * getItemCount call; the caller must notify the adapter after changing it.
     */
    private ArrayList<People> mDataset;
    private Me me;
    /**
     * Overwritten on each openDetail call with the tapped person's first name, read back from the
     * Intent that was just filled.
     */
    private String recipientName;
    /**
     * Used for Picasso, resources, Me and startActivity. openDetail starts the activity without
     * FLAG_ACTIVITY_NEW_TASK, so this should be an Activity context.
     */
    public Context mContext;
    /**
     * One client per adapter: it is created in the constructor, connected during binding and
     * disconnected in onDetachedFromRecyclerView. If the URL fails to parse, the
     * URISyntaxException is only logged and this field stays null.
     */
    private Socket socket;

    /**
     * JodaTimeAndroid.init loads the time-zone data that DateTime.now() and LocalDate use in
     * onBindViewHolder, so it has to run before any bind.
     */
    public MatchAdapter(ArrayList<People> myDataset,Context context) {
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
     * viewType is ignored, and the layout depends only on the platform version. API 19 (KitKat)
     * and lower inflate small_card_item, and later versions inflate card_item_3. attachToRoot is
     * false because RecyclerView attaches the view itself.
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
                    .inflate(R.layout.card_item_3, parent, false);
        }
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder,  int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        // A position at or past the end of the list skips binding entirely, so the recycled view
        // keeps its previous contents.
        if(mDataset.size() <= position || mDataset.size() == 0) return;
        final People u;
        // A null entry is handled like a bad position: the stack trace is printed and the recycled
        // view keeps its old contents.
        try{
            u = mDataset.get(position);
            if(u == null) throw new Exception("Out of boundaries");
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        String imageUrl = u.getPicture();
        final Boolean isMale = u.getGender();

        // Both cut-offs are epoch seconds, because getMillis()/1000 drops the milliseconds to
        // match getOnline(). Example: a person seen 45 minutes ago is older than the 30-minute
        // cut-off but newer than the 720-minute (12-hour) one, so not_online_1 shows. A person
        // seen 13 hours ago gets no icon. A value exactly on a cut-off fails the strict > and
        // falls to the next branch.
        DateTime date = DateTime.now();
        Long dateMinutesBack = (date.minusMinutes(30).getMillis()/1000);
        Long dateMinutes = (date.minusMinutes(720).getMillis()/1000);
        try {
            // A null, empty or non-numeric value lands in the catch, which hides the indicator.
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
        String Inbirthday = u.getUser_birthday();
        try {
            // The birthday is epoch seconds, and 1000L keeps the multiplication in long. Year,
            // month and day come from the device's default time zone, then Years.yearsBetween
            // counts whole years completed. A birthday one day short of the 24th anniversary gives
            // 23. On any parse failure the bare name is shown.
            Long birth = Long.parseLong(Inbirthday);
            Date time = new Date(birth * 1000L);
            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
            String year = formatYear.format(time);
            SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
            String month = formatMonth.format(time);
            SimpleDateFormat formatDay = new SimpleDateFormat("dd");
            String day = formatDay.format(time);
            LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            LocalDate now = new LocalDate();
            Years age = Years.yearsBetween(dt, now);
            holder.mTextView.setText(u.getFirst_name() + ", " + age.getYears());
        }catch(Exception e){
            e.printStackTrace();
            holder.mTextView.setText(u.getFirst_name());
        }

        socket.connect();
        // The position is read at click time inside openDetail(), not captured here, because items
        // can move after binding.
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(holder);
            }
        });
        // imageUrl must be non-null. An empty string selects a gender placeholder, and because
        // isMale is unboxed there, gender must be non-null in that case. A load still pending for
        // the holder's earlier person is dropped first.
        Picasso.with(mContext).cancelRequest(holder.mImageView);
        if(!(imageUrl.equals(""))){
            Picasso.with(mContext)
                    .load(imageUrl)
                    .into(holder.mImageView);
        }
        else if (isMale) {
            // With setCircular(false) and no corner radius set, the RoundedBitmapDrawable draws
            // the bitmap with square corners, so the placeholder looks like a plain image. The
            // bitmap is decoded from resources on every bind.
            Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.placeholder_male);
            RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
            drw.setCircular(false);
            holder.mImageView.setImageDrawable(drw);
        }
        else if(!isMale) {
            Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.placeholder_female);
            RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
            drw.setCircular(false);
            holder.mImageView.setImageDrawable(drw);
        }

        }



    private void openDetail(MyViewHolder holder){
        Context context = mContext;
        // NO_POSITION (-1) appears while an adapter update is pending or after the item was
        // removed. Either that value or an index past the list end makes the tap do nothing.
        Integer pos = holder.getAdapterPosition();
        if(mDataset.size() <= pos || pos == RecyclerView.NO_POSITION){
            return;
        }
        People people = mDataset.get(pos);
        // Each extra key carries the DetailActivity2 prefix. The receiving screen can only find a
        // value under its exact string, so renaming a key here makes that value arrive missing.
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
        intent.putExtra("prirato.zdarma.matcher.DetailActivity2.gender", people.getGender());
        intent.putExtra("prirato.zdarma.matcher.DetailActivity2.hobbies", people.getHobbies());
        intent.putExtra("prirato.zdarma.matcher.DetailActivity2.location", people.getLocation());
        intent.putExtra("prirato.zdarma.matcher.DetailActivity2.androidID", people.getAndroidID());
        intent.putExtra("prirato.zdarma.matcher.DetailActivity2.iosID", people.getIosID());
        intent.putExtra("prirato.zdarma.matcher.DetailActivity2.latitude", people.getLatitude());

        // startActivity only queues the launch, so the rest of this method still runs before the
        // new screen appears.
        context.startActivity(intent);

        // Epoch milliseconds from Date.getTime(), unlike the seconds used for the online and
        // birthday values.
        Date date = new Date();
        long currentTime = date.getTime();
        Me me = new Me(mContext);

        recipientName = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.name");
        // loadMe() is called once per field. It must return a profile, otherwise this throws after
        // the detail screen has already been launched.
        String myName = me.loadMe().getFirst_name();
        String myId = me.loadMe().get_id();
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
    }
    @Override
    public int getItemCount() {
        // A null list counts as zero items, so RecyclerView then requests no binds.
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
     * Looks views up once per inflated card so binds can reuse them. card_view_3, tv_text,
     * iv_image and notification must exist in both layouts from onCreateViewHolder, or the
     * matching field is null.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public TextView mText;

        public CardView mCardView;
        public ImageView mNotification;

        public MyViewHolder(View v){
            super(v);

            mCardView = v.findViewById(R.id.card_view_3);
            mTextView = v.findViewById(R.id.tv_text);
            mImageView = v.findViewById(R.id.iv_image);
            mNotification = v.findViewById(R.id.notification);

        }
    }


    /**
     * Formats epoch seconds as month/day/year text in the default time zone. source must be
     * non-null. An empty string returns an empty string, and non-numeric text throws
     * NumberFormatException from Long.parseLong.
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
     * Shows a long toast with the adapter's context. Any exception is printed and swallowed, so
     * callers never see a failure.
     */
    private void makeToast(String toast){
        try {
            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }}
