/*
 * Binds People items to display-only cards from the item_card2 layout. A card shows the first name
 * with an age from a Unix-seconds birthday, distance, three percentage scores, work, and a photo
 * with a gender placeholder. There is no online badge, socket or click handler, and getView only
 * reads the item and fills the views. A ViewHolder kept in the view's tag saves lookups for
 * recycled views.
 */
package prirato.zdarma.matcher.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.Years;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.internals.CardStackView;
import prirato.zdarma.matcher.models.People;

/**
 * Items come from the inherited ArrayAdapter methods and are read by position in getView.
 */
public class CardItemAdapter2 extends ArrayAdapter<People> {
    private Activity activity;
    private CardStackView cardStackView;


    public CardItemAdapter2(Activity activity, CardStackView cardStackView) {
        // Resource id 0 is passed because getView inflates item_card2 itself instead of relying on
        // the inherited inflation.
        super(activity, 0);
        this.activity = activity;
        this.cardStackView = cardStackView;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled view brings its holder back from the tag, and every field below is set again
        // so no earlier person's data remains.
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.item_card2, parent, false);
            holder = new ViewHolder(contentView);
            contentView.setTag(holder);
        }
        else {
            holder = (ViewHolder) contentView.getTag();
        }


        People spot = getItem(position);
        String Inbirthday = spot.getUser_birthday();
        // Gender is a Boolean object: true picks the male placeholder, false the female one, and
        // null none.
        final Boolean isMale = spot.getGender();

        // Unlike CardItemAdapter, there is no null check or special value here. A null or
        // non-numeric birthday throws, is caught, and shows the name alone.
        try {
            Long birth = Long.parseLong(Inbirthday);
            // Seconds are turned into milliseconds, then split into year, month and day in the
            // device's default time zone and rebuilt as a LocalDate, so the age follows the local
            // calendar day.
            Date time = new Date(birth * 1000L);

            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
            String year = formatYear.format(time);
            SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
            String month = formatMonth.format(time);
            SimpleDateFormat formatDay = new SimpleDateFormat("dd");
            String day = formatDay.format(time);

            LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            LocalDate now = new LocalDate();
            // Only completed years count, so a birthday one day before its 25th anniversary gives
            // 24.
            Years age = Years.yearsBetween(dt, now);

            holder.name.setText(spot.getFirst_name() + ", " + age.getYears());
        } catch (Exception e) {
            e.printStackTrace();
            holder.name.setText(spot.getFirst_name());
        }

        // The km unit is a literal here, whereas CardItemAdapter uses the localized string
        // resource.
        holder.distance.setText(spot.getDistance() + " km");
        holder.match.setText(getContext().getResources().getString(R.string.compatibility));
        holder.number1.setText(getContext().getResources().getString(R.string.number1) + ": " + spot.getNumber1() + " %");
        holder.number2.setText(getContext().getResources().getString(R.string.number2) + ": " + spot.getNumber2() + " %");
        holder.number3.setText(getContext().getResources().getString(R.string.number3) + ": " + spot.getNumber3() + " %");
        holder.work.setText(spot.getWork());


        final String imageUrl = spot.getPicture();
        // An empty URL shows the gender placeholder directly, and a failed load falls back to it
        // too. A null gender leaves the image empty.
        if (!imageUrl.equals("")) {
            // fit() scales the photo to the measured ImageView and centerCrop() crops the
            // overflow. onError replaces a failed load with the gender placeholder.
            Picasso.with(activity).load(imageUrl).fit().centerCrop().into(holder.image, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    if (isMale != null) {
                        if (isMale) {
                            Log.d("Picasso", "Image load failed");
                            // The placeholder bitmap is decoded from resources on each failure and
                            // set as a RoundedBitmapDrawable.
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
                    // Same placeholder path as onError, taken at once when there is no URL to
                    // load.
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
     * Caches the card's child views for reuse. about, education, button and block are never
     * assigned and stay null.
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
        public ImageView image;
        public ImageButton button;
        public ImageButton block;


        /**
         * Ids come from the item_card2 layout, and findViewById runs once per inflated view.
         */
        public ViewHolder(View view) {
            name = view.findViewById(R.id.item_card_name);
            distance = view.findViewById(R.id.item_card_distance);
            match = view.findViewById(R.id.match);
            number1 = view.findViewById(R.id.item_card_number1);
            number2 = view.findViewById(R.id.item_card_number2);
            number3 = view.findViewById(R.id.item_card_number3);
            work = view.findViewById(R.id.item_card_work);
            image = view.findViewById(R.id.item_card_image);
        }
    }
}
