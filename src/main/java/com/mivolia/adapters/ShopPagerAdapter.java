/*
 * Supplies ViewPager pages, each holding an image, a title and a web button, chosen by integer
 * codes passed to the constructor. The constructor fills three parallel lists so that one index
 * addresses the image, title and link of the same page. The pager calls instantiateItem to inflate
 * and add a page and destroyItem to remove it. A button click hands that page's link to the
 * listener.
 */
package com.mivolia.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for ViewPager with horizontal scrolling image list.
 */
public class ShopPagerAdapter extends PagerAdapter {

    private ShopLinkListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * These three lists are always filled together, so they share one length and indexing.
     */
    private List<Integer> imageResIds = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private List<String> links = new ArrayList<>();

    public interface ShopLinkListener{
        void onWebButtonClicked(String link);
    }

    /**
     * Pages follow the fixed order of the checks for codes 0 to 4, not the order of elements.
     * Other codes are ignored, and a repeated code still yields one page because only contains is
     * tested.
     */
    public ShopPagerAdapter(Context ctx, ShopLinkListener listener, List<Integer> elements){
        this.context = ctx;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Compose a list of elements
        if (elements.contains(0)) {
            imageResIds.add(R.drawable.shop_snore_rx_1);
            titles.add(ctx.getString(R.string.text_shop_snore_rx));
            links.add("https://shop.example/products/snorerx?utm_source=app&utm_medium=referral&utm_campaign=shop");
        }
        if (elements.contains(1)) {
            imageResIds.add(R.drawable.shop_snore_strips_1);
            titles.add(ctx.getString(R.string.text_shop_snore_strips));
            links.add("https://shop.example/products/snore-strips?utm_source=app&utm_medium=referral&utm_campaign=shop");
        }
        if (elements.contains(2)) {
            imageResIds.add(R.drawable.shop_smartnora_1);
            // The link is added before the title here, which keeps the lists aligned because both
            // land at the same index.
            links.add("https://shop.example/products/smart-nora?utm_source=app&utm_medium=referral&utm_campaign=shop");
            titles.add(ctx.getString(R.string.text_shop_smart_nora));
        }
        if (elements.contains(3)) {
            imageResIds.add(R.drawable.shop_pure_sleep);
            titles.add(ctx.getString(R.string.text_shop_pure_sleep));
            links.add("https://shop.example/products/puresleep-stop-snoring-solution?utm_source=app&utm_medium=referral&utm_campaign=shop");
        }
        if (elements.contains(4)) {
            imageResIds.add(R.drawable.shop_soundly_1);
            titles.add(ctx.getString(R.string.text_shop_soundly));
            links.add("https://shop.example/products/soundly?utm_source=app&utm_medium=referral&utm_campaign=shop");
        }

        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The page count equals the number of recognised codes, from 0 to 5.
        return imageResIds.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View myImageLayout = inflater.inflate(R.layout.image_view_pager_element, container, false);

        TextView title = (TextView) myImageLayout.findViewById(R.id.title_article);

        Button webButton = (Button) myImageLayout.findViewById(R.id.button_web);
        ImageView image = (ImageView) myImageLayout.findViewById(R.id.imageView);

        // The captured position picks the link when the button is clicked.
        webButton.setOnClickListener(view -> {
                openShopLink(position, view);
        });

        image.setImageResource(imageResIds.get(position));

        title.setText(titles.get(position));

        // The page must be added to the container here. The view itself is returned as the page
        // key, which isViewFromObject then matches by identity.
        container.addView(myImageLayout);
        return myImageLayout;
    }

    private void openShopLink(int position, View view) {
        // Hand the item's link to the listener
        listener.onWebButtonClicked(links.get(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is cast to LinearLayout, so the inflated page layout's root must be one for this
        // cast to succeed.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
