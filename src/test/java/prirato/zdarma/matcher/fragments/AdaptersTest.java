/*
 * Tests the list and card adapters with People objects built in the test rather than fetched. Each
 * test first signs a user in through Backend so the adapters have someone to act for, and uses a
 * plain Activity as their host. The list helper lays a RecyclerView out at a fixed size so that
 * every item already has a view holder. The tests check names, ages, distances, placeholder images
 * and online badges. They also check that a tap starts DetailActivity2 and sends a visit socket
 * event, that a recycled holder drops its old person's data, and that LikesAdapter's socket
 * connects and then disconnects.
 */
package prirato.zdarma.matcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static prirato.zdarma.matcher.fragments.PeopleFragment2Test.until;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.DetailActivity2;
import prirato.zdarma.matcher.internals.CardStackView;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.CircleTransform;

/** The lists fed an ArrayList of People, shown in a signed-in user's activity. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Unix seconds for about 30 years and 93 days ago. 30 × 365 days (946,080,000 s) falls a few
     * leap days short of 30 calendar years, so the extra 100 days (8,640,000 s) keeps the age at
     * 30.
     */
    private static final String BORN_30 =
            String.valueOf(System.currentTimeMillis() / 1000 - 30L * 365 * 86400 - 100 * 86400);
    private Activity a;

    private static People person(String id, String name, long minutesAgo, String picture, int km) {
        // Last-online time as Unix seconds: 0 minutes means now, and 721 means 43,260 s ago.
        long online = System.currentTimeMillis() / 1000 - minutesAgo * 60;
        // The birthday is BORN_30 and work is "Nurse"; the gender is false and the list is empty.
        People p = new People(id, "", name, picture, "", "", "", "", "", BORN_30, "", "Nurse", "", "", "",
                "", "1", "", "", "", "", "", "", new ArrayList<>(), String.valueOf(online), false, "", 0, null);
        p.setDistance(km);
        return p;
    }

    /**
     * Birthday "unknown" and an empty online time, so no age or badge can be worked out; the
     * gender may be null.
     */
    private static People undated(String name, Boolean gender) {
        return new People("5f1a00000000000000000009", "", name, "", "", "", "", "", "", "unknown", "", "", "", "", "",
                "", "1", "", "", "", "", "", "", new ArrayList<>(), "", gender, "", 0, null);
    }

    /**
     * A 4-column grid measured exactly at 1080×8000 px and laid out, so every item in these tests
     * gets a bound holder. findViewHolderForAdapterPosition returns null for any item not laid
     * out.
     */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new GridLayoutManager(a, 4));
        list.setAdapter(adapter);
        a.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Waits for Picasso, whose dispatcher batches its results on the clock the main looper moves. */
    private static void shown(ImageView image) {
        until(() -> image.getDrawable() != null);
    }

    private static int resourceOf(ImageView image) {
        Drawable d = image.getDrawable();
        // Placeholders may come as either drawable type, so the bitmap is unwrapped from whichever
        // one is present. Robolectric's shadow then reports which resource it was decoded from.
        Bitmap b = d instanceof RoundedBitmapDrawable ? ((RoundedBitmapDrawable) d).getBitmap()
                : ((BitmapDrawable) d).getBitmap();
        return shadowOf(b).getCreatedFromResId();
    }

    private void signIn() throws Exception {
        Backend.signIn("list-" + System.nanoTime(), "female");
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RecyclerView.Adapter<?> adapter(int kind, ArrayList<People> people) {
        // kind 0, 1 and 2 choose LikesAdapter, MatchAdapter and PeopleAdapter; the loops below use
        // these numbers.
        return kind == 0 ? new LikesAdapter(people, a) : kind == 1 ? new MatchAdapter(people, a)
                : new PeopleAdapter(people, a);
    }

    @Test
    public void listsShowPeopleAndTapsOpenTheDetail() throws Exception {
        signIn();
        String name = "Ana" + System.nanoTime();
        // Ana has no picture and is 12 km away; Bea has a picture URL and is 3 km away. Both were
        // online 0 minutes ago.
        ArrayList<People> people = new ArrayList<>(Arrays.asList(
                person("5f1a00000000000000000001", name, 0, "", 12),
                person("5f1a00000000000000000002", "Bea", 0, "https://backend.example/static/rose.png", 3)));
        for (int kind = 0; kind < 3; kind++) {
            RecyclerView list = list(adapter(kind, people));
            View first = item(list, 0);
            // Waiting for Bea's photo lets Picasso's batch settle before Ana's row is checked.
            shown(item(list, 1).findViewById(R.id.iv_image));
            // PeopleAdapter shows the bare name; the other two append the age worked out from
            // BORN_30.
            assertEquals(kind == 2 ? name : name + ", 30", text(first, R.id.tv_text));
            assertEquals(R.drawable.placeholder_female, resourceOf(first.findViewById(R.id.iv_image)));
            assertEquals(View.VISIBLE, first.findViewById(R.id.notification).getVisibility());
            first.performClick();
            Intent detail = shadowOf(a).getNextStartedActivity();
            assertEquals(DetailActivity2.class.getName(), detail.getComponent().getClassName());
            assertEquals("5f1a00000000000000000001",
                    detail.getStringExtra("prirato.zdarma.matcher.DetailActivity2.id"));
        }
        // PeopleAdapter puts the distance in tv_blah as "<km> km".
        assertEquals("12 km", text(item(list(adapter(2, people)), 0), R.id.tv_blah));
        // The first socket event recorded for Ana's unique name must be a visit message, sent by
        // the tap above.
        until(() -> {
            JSONArray events = Backend.state().getJSONArray("socketEvents");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.get("data").toString().contains("\"recipientname\":\"" + name)) {
                    return event.getString("event").equals("client-visit:message");
                }
            }
            return false;
        });

        // The blurred list hides the name, and a tap on it starts no activity.
        RecyclerView blurred = list(new LikesAdapterBlur(people, a));
        shown(item(blurred, 1).findViewById(R.id.iv_image));
        assertEquals(View.GONE, item(blurred, 1).findViewById(R.id.tv_text).getVisibility());
        item(blurred, 0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        ArrayList<People> sixty = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            sixty.add(people.get(0));
        }
        // Sixty entries are given, and the count is asserted as 51.
        assertEquals(51, new LikesAdapter(sixty, a).getItemCount());

        CardStackView stack = new CardStackView(a);
        CardItemAdapter2 cards = new CardItemAdapter2(a, stack);
        cards.addAll(people);
        stack.setAdapter(cards);
        // The top card is the stack's last child and shows the first person added.
        View top = stack.getChildAt(stack.getChildCount() - 1);
        assertEquals(name + ", 30", text(top, R.id.item_card_name));
        assertEquals("12 km", text(top, R.id.item_card_distance));
        assertEquals("Nurse", text(top, R.id.item_card_work));
    }

    @Test
    public void aRecycledViewShowsOnlyItsNewPersonAndAListLetsItsSocketGo() throws Exception {
        signIn();
        // The nanoTime query makes this URL new to the run, so the load has to go through
        // Picasso's dispatcher.
        String photo = "https://backend.example/static/rose.png?" + System.nanoTime();
        ArrayList<People> people = new ArrayList<>(Arrays.asList(
                person("5f1a00000000000000000001", "Ana", 0, photo, 1), undated("Cid", false)));

        PeopleAdapter nearby = new PeopleAdapter(people, a);
        // One holder is bound to Ana and then at once to Cid, as happens when RecyclerView reuses
        // a view.
        PeopleAdapter.MyViewHolder loading = nearby.onCreateViewHolder(new FrameLayout(a), 0);
        nearby.onBindViewHolder(loading, 0);
        nearby.onBindViewHolder(loading, 1); // Ana's photo is still on its way
        ImageView probe = new ImageView(a);
        // A second load of the same URL, with the same transform, signals when Ana's photo has
        // arrived. The extra second of looper time then lets any late result reach the reused
        // holder.
        Picasso.with(a).load(photo).transform(new CircleTransform()).into(probe);
        shown(probe);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The holder must keep Cid's placeholder and hide the badge, because Cid has no online
        // time.
        assertEquals(R.drawable.placeholder_female, resourceOf(loading.mImageView));
        assertEquals(View.GONE, loading.mNotification.getVisibility());

        MatchAdapter matches = new MatchAdapter(people, a);
        MatchAdapter.MyViewHolder match = matches.onCreateViewHolder(new FrameLayout(a), 0);
        matches.onBindViewHolder(match, 0);
        matches.onBindViewHolder(match, 1);
        // Cid has no readable birthday, so no age is appended.
        assertEquals("Cid", match.mTextView.getText().toString());

        CardStackView stack = new CardStackView(a);
        CardItemAdapter cards = new CardItemAdapter(a, stack);
        cards.add(person("5f1a00000000000000000002", "Bea", 0, "", 3));
        cards.add(undated("Dan", null));
        // Position 0's view is passed back as the convertView for Dan. His null gender leaves the
        // image empty, and his name replaces Bea's.
        View card = cards.getView(1, cards.getView(0, null, stack), stack);
        assertNull(((ImageView) card.findViewById(R.id.item_card_image)).getDrawable());
        assertEquals("Dan", text(card, R.id.item_card_name));

        LikesAdapter likes = new LikesAdapter(people, a);
        RecyclerView liked = list(likes);
        // The private socket field is read by reflection so the test can watch it connect and
        // disconnect.
        Field field = LikesAdapter.class.getDeclaredField("socket");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(likes);
        until(socket::connected);
        // Detaching the adapter from its RecyclerView must disconnect the socket.
        liked.setAdapter(null);
        until(() -> !socket.connected());
    }

    @Test
    public void onlineBadgeShowsWithin30MinutesAndFadesAfter12Hours() throws Exception {
        signIn();
        // Boundary pairs around 30 minutes and 12 hours (720 minutes). 29 gives online_1, 31 and
        // 719 give not_online_1, and 721 hides the badge; 0 in badge marks the hidden case.
        long[] minutesAgo = {29, 31, 719, 721};
        int[] badge = {R.drawable.online_1, R.drawable.not_online_1, R.drawable.not_online_1, 0};
        ArrayList<People> people = new ArrayList<>();
        for (long m : minutesAgo) {
            people.add(person("id" + m, "P" + m, m, "", 1));
        }
        for (int kind = 0; kind < 3; kind++) {
            RecyclerView list = list(adapter(kind, people));
            for (int i = 0; i < badge.length; i++) {
                ImageView dot = item(list, i).findViewById(R.id.notification);
                if (badge[i] == 0) {
                    assertEquals(View.GONE, dot.getVisibility());
                } else {
                    shown(dot);
                    assertEquals(View.VISIBLE, dot.getVisibility());
                    assertEquals(badge[i], resourceOf(dot));
                }
            }
        }
    }
}
