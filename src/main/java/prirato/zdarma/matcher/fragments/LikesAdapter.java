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
import prirato.zdarma.matcher.utils.CircleTransform;
import prirato.zdarma.matcher.utils.Me;

/**
 * Binds People into cards showing the name with age, an online marker and a circular photo.
 * Tapping a card opens DetailActivity2 with that profile's fields as extras.
 */
public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.MyViewHolder> {
    private Socket socket;
    private String recipientName;
    private ArrayList<People> mDataset;
    public Context mContext;

    {
        try {
            socket = IO.socket("https://likes-backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mText;
        public CardView mCardView;
        public TextView mTextView;
        public ImageView mImageView;
        public ImageView mNotification;
        public ImageView mNotification2;
        public MyViewHolder(View v) {
            super(v);
            mCardView = v.findViewById(R.id.card_view);
            mTextView = v.findViewById(R.id.tv_text);
            mImageView = v.findViewById(R.id.iv_image);
            mNotification = v.findViewById(R.id.notification);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public LikesAdapter(ArrayList<People> myDataset, Context context) {
        mDataset = myDataset;
        mContext = context;
        // Joda-Time needs its time zone data loaded before DateTime.now() and LocalDate run during
        // binding, so it is loaded here.
        JodaTimeAndroid.init(context);
    }

    /**
     * Fills the list given to the constructor in place, so the caller's list changes too. Passing
     * that same list here ends with it empty, because clear runs before addAll.
     */
    public void updateData(ArrayList<People> viewModels) {
        mDataset.clear();
        mDataset.addAll(viewModels);
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public LikesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {

        // API 19 and below inflate small_card_item; API 20 and up inflate card_item_grid.
        // MyViewHolder looks up the same view ids in either layout.
        View v;
        // create a new view
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.small_card_item, parent, false);
        else // Build.VERSION.SDK_INT >= 20
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item_grid, parent, false);
        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {


        // A position at or past the end returns without touching the holder, so a recycled card
        // keeps its previous content.
        if (mDataset.size() <= position || mDataset.size() == 0)
            return;

        // - get element from your dataset at this position
        final People u;
        // A null entry is printed and skipped the same way.
        try {
            u = mDataset.get(position);
            if (u == null)
                throw new Exception("Out of boundaries");
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // - replace the contents of the view with that element
        String onl = u.getOnline();
        String name = u.getFirst_name();

        String imageUrl = u.getPicture();
        Boolean isMale = u.getGender();


        DateTime date = DateTime.now();
        // The online value is compared in epoch seconds, so both thresholds are divided from
        // millis to seconds. Seen within the last 30 minutes shows online_1. Seen between 30
        // minutes and 12 hours (720 minutes) ago shows not_online_1. Anything older hides the
        // marker. An unparsable value hides the marker too.
        Long dateMinutesBack  = date.minusMinutes(30).getMillis()/1000;
        Long dateMinutes = date.minusMinutes(720).getMillis()/1000;

        try {
            Long online = Long.parseLong(onl);
            if (online > dateMinutesBack){
                holder.mNotification.setVisibility(View.VISIBLE);
                Picasso.with(mContext)
                        .load(R.drawable.online_1)
                        .into(holder.mNotification);
            }
            else if (online > dateMinutes){
                holder.mNotification.setVisibility(View.VISIBLE);
                Picasso.with(mContext)
                        .load(R.drawable.not_online_1)
                        .into(holder.mNotification);
            }
            else {
                holder.mNotification.setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            holder.mNotification.setVisibility(View.GONE);
        }

        String birth = u.getUser_birthday();
        // Only this exact string skips the age and shows the bare name.
        if (!birth.equals("791685555")) {
            try {
                Long birth_int = Long.parseLong(birth);
                // The birthday is epoch seconds, so it is multiplied by 1000 for Date. Year, month
                // and day are read in the default time zone. The age is in whole years, so a
                // birthday one day short of its 24th anniversary shows 23. If parsing fails, the
                // bare name is shown.
                Date time = new Date(birth_int * 1000L);
                SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
                String year = formatYear.format(time);

                SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
                String month = formatMonth.format(time);

                SimpleDateFormat formatDay = new SimpleDateFormat("dd");
                String day = formatDay.format(time);

                LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                LocalDate now = new LocalDate();
                Years age = Years.yearsBetween(dt, now);

                holder.mTextView.setText(name + ", " + age.getYears());
            } catch (Exception e) {
                e.printStackTrace();
                holder.mTextView.setText(name);
            }
        }
        else {
            holder.mTextView.setText(name);
        }
        socket.connect();

        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){

                Context context = mContext;

                // The position is read when the click happens rather than captured at bind, so the
                // click follows the item after moves. -1 (no position yet) is rejected.
                Integer pos = holder.getAdapterPosition();
                if (mDataset.size() > pos && pos != RecyclerView.NO_POSITION) {

                    final People pers = mDataset.get(pos);
                    Intent intent = new Intent(context, DetailActivity2.class);

                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.name", pers.getFirst_name());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture", pers.getPicture());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture1", pers.getPicture1());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture2", pers.getPicture2());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture3", pers.getPicture3());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture4", pers.getPicture4());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.birthday", pers.getUser_birthday());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.about", pers.getAbout());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.id", pers.get_id());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.education", pers.getEducation());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.online", pers.getOnline());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.work", pers.getWork());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.hobbies", pers.getHobbies());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.gender", pers.getGender());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.location", pers.getLocation());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.androidID", pers.getAndroidID());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.iosID", pers.getIosID());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.latitude", pers.getLatitude());

                    context.startActivity(intent);



                    Date now = new Date();

                    // Milliseconds since epoch, unlike the seconds used for online and birthday.
                    long value = now.getTime();


                    final Me me = new Me(mContext);

                    recipientName = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.name");


                    String user = me.loadMe().getFirst_name();
                    String myId = me.loadMe().get_id();


                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("user", myId);
                        jsonObject.put("recipient", pers.get_id());
                        jsonObject.put("username", user);
                        jsonObject.put("recipientname", recipientName);
                        jsonObject.put("time", value);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // put image to the imageview.
        if (!imageUrl.equals("")) {
            Picasso.with(mContext)
                    .load(imageUrl)
                    .transform(new CircleTransform())
                    .into(holder.mImageView);
        }
        else { // no picture available
            // An empty picture URL falls back to a gender placeholder. setCircular(false) leaves
            // it uncropped, unlike the CircleTransform used for photos. A load still pending for
            // the holder's earlier person is dropped first.
            Picasso.with(mContext).cancelRequest(holder.mImageView);
            if (isMale){
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.placeholder_male);
                RoundedBitmapDrawable drw =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            }
            else if (!isMale) {
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.placeholder_female);
                RoundedBitmapDrawable drw =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            }
        }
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

    // Return the size of your dataset (invoked by the layout manager), capped at 51
    @Override
    public int getItemCount() {

        // With 60 entries, only 51 cards are shown, and positions 51 and up are never bound.
        int size = 0;
        if (mDataset.size() <= 51)
            size = mDataset.size();
        else
            size = 51;

        return size;
    }

    /**
     * Any exception from building or showing the toast is printed and swallowed.
     */
    private void makeToast(String s)
    {
        try {
            Toast.makeText(mContext,
                    s,
                    Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
