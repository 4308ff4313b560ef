/*
 * Shows a grid of gallery pictures that a server returns as a JSON array, with each cell offering
 * open, like, paint, share and report actions. A list button calls getImagesList, which clears the
 * grid, requests a list script and parses the reply into the shared images array. It then calls
 * setList, which sizes square cells from the screen width and attaches a fresh galleryAdapter
 * whose holders read images by position. Binding a cell asks the server for its like state through
 * likeProc. Clicks go back through the host activity in act to show errors, share bitmaps and open
 * other fragments.
 */
package com.eltaza.paint;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryFragment extends Fragment {
    /**
     * Taken from getContext in onCreateView and used for screen sizing, dialogs, animations and
     * thumbnail loading.
     */
    Context mContext;
    RecyclerView mPictView;
    /**
     * Host activity; this class only reads it and never assigns it.
     */
    MainActivity act;
    /**
     * Null while a list is loading or after a failed parse; setList and the adapter's item count
     * depend on it being non-null.
     */
    JSONArray images=null;
    /**
     * Name of the last requested list script, reused when the view is rebuilt before any list has
     * loaded.
     */
    String last_list="get_new";
    /**
     * Sent as the tm parameter on every list request, including get_new; the period buttons set it
     * to 0 through 3.
     */
    int last_period=1;
    ProgressBar pbLoading;
    ImageView imgLikeAnim;
    LinearLayout periodBar;
    /**
     * Pixel edge of each square cell, computed by setList and read when each holder is
     * constructed.
     */
    int cellSZ;
    /**
     * Root width at the last layout, so the grid is rebuilt only when the width changes, not the
     * height.
     */
    int lastWidth;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.gallery_fragment, null);
        mContext=getContext();

        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The width only detects a change; setList works out columns from util's screen
                // width, not from this value.
                int w=Math.abs(left-right);
                if(w!=lastWidth){
                    lastWidth=w;
                    Log.i("***SIZE", "CHANGED:"+Math.abs(left - right) + "  :" + Math.abs(top - bottom));
                    // While images is null a request is still pending, and its callback calls
                    // setList itself.
                    if (images!=null)setList();
                }
            }
        });

        pbLoading=rootView.findViewById(R.id.pbLoading);
        mPictView=rootView.findViewById(R.id.pictView);
        imgLikeAnim=rootView.findViewById(R.id.imgLikeAnim);

        periodBar=rootView.findViewById(R.id.periodBar);

        Button btn;
        btn=rootView.findViewById(R.id.btn_new);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImagesList("get_new");
                // get_new does not reset last_period, so the previous period still goes in the
                // URL.
                periodBar.setVisibility(View.GONE);
            }
        });

        btn=rootView.findViewById(R.id.btn_best);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the last chosen period, which starts at 1.
                getImagesList("get_best");
                periodBar.setVisibility(View.VISIBLE);
            }
        });

        btn=rootView.findViewById(R.id.btn_today);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                last_period=0;
                getImagesList("get_best");
                periodBar.setVisibility(View.VISIBLE);
            }
        });

        btn=rootView.findViewById(R.id.btn_week);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                last_period = 1;
                getImagesList("get_best");
                periodBar.setVisibility(View.VISIBLE);
            }
        });

        btn=rootView.findViewById(R.id.btn_month);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                last_period = 2;
                getImagesList("get_best");
                periodBar.setVisibility(View.VISIBLE);
            }
        });

        btn=rootView.findViewById(R.id.btn_global);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                last_period = 3;
                getImagesList("get_best");
                periodBar.setVisibility(View.VISIBLE);
            }
        });

        // A recreated view of the same fragment instance keeps its loaded images, so the grid is
        // rebuilt without a new request.
        if (images==null)getImagesList(last_list);
         else setList();

        return rootView;
    }

    void setList(){
        util.c=mContext;
        util.setScreenSize();

        // Targets about 300 dp per cell and fits as many whole columns as the screen allows, at
        // least one. For example, if 300 dp is 900 px on a 2400 px wide screen, that gives 2
        // columns and cells of 2400*0.9/2 = 1080 px.
        cellSZ=(int)util.convertDpToPixel(300);
        int columns=Math.max(1, util.screenWidth/cellSZ);
        cellSZ=(int)(util.screenWidth*0.9f/columns);

        Log.i("***SZ","SCREEN:"+util.screenWidth+"  SZ:"+cellSZ);

        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), columns);
        mPictView.setLayoutManager(mGridLayoutManager);
        // Holders take their size in their constructor, so cellSZ must be set before the adapter
        // creates them.
        mPictView.setAdapter(new galleryAdapter());
    }

    void getImagesList(String url_use){
        last_list=url_use;
        // The adapter is detached before images is nulled, so getItemCount is never asked for the
        // length of a null array.
        mPictView.setAdapter(null);
        images=null;
        Ion ion=Ion.getDefault(act);
        // Drops pending Ion requests grouped under this fragment, so a slower earlier list cannot
        // land after the newer one.
        ion.cancelAll(this);

        // For example, get_best with last_period 2 requests get_best.php?tm=2.
        String url="https://gallery-host.example/cb/uploads/"+url_use+".php?tm="+last_period;
        pbLoading.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        pbLoading.setVisibility(View.GONE);
                        try{
                            // A null or non-array result throws here; images then stays null, the
                            // error is shown and no grid is built.
                            images=new JSONArray(result);
                        }catch (Exception ex){ex.printStackTrace(); act.showError(R.string.str_error_internet);}
                        if (images!=null)setList();
                    }
                });
    }

    /**
     * Sends the picture id and state, and reads back a reply shaped like flag#count. Binding sends
     * state 1 without animation, and clicks send 2 or 3. A reply of 1#12 tints the control teal
     * and shows 12.
     */
    void likeProc(final boolean animate,final View btn,final int pic_id, final int state){
        String url=String.format("https://gallery-host.example/cb/uploads/like.php?id=%d&act=%d",pic_id,state);
        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // a row recycled for another picture meanwhile keeps that picture's state
                        if(result!=null && btn.getTag().equals(pic_id)){
                            if(animate)Log.i("**LIKE","RES:"+result);
                            String[]strings=result.split("#");
                            // Any reply that does not split into exactly two parts leaves the
                            // control unchanged.
                            if(strings.length==2){
                                ImageView img=btn.findViewById(R.id.imgLike);
                                TextView txt=btn.findViewById(R.id.txtLike);
                                if(strings[0].equals("1")){
                                    // The teal text colour also records the like state, and
                                    // onClick reads it back to choose the next state.
                                    img.setColorFilter(0xFF4FD0AE);
                                    txt.setTextColor(0xFF4FD0AE);
                                    if(animate)animateLike(true);
                                }else{
                                    img.setColorFilter(Color.BLACK);
                                    txt.setTextColor(Color.BLACK);
                                    if(animate)animateLike(false);
                                }
                                txt.setText(strings[1]);
                            }
                        }
                    }
                });
    }

    /**
     * Shows the like or dislike overlay, plays the animation and hides it again after 500 ms;
     * INVISIBLE keeps its layout space.
     */
    void animateLike(boolean fg_like){
        if(fg_like) imgLikeAnim.setImageResource(R.drawable.like_anim);
         else imgLikeAnim.setImageResource(R.drawable.dislike_anim);
        imgLikeAnim.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.like_anim);
        imgLikeAnim.startAnimation(animation);
        imgLikeAnim.postDelayed(new Runnable() {
            @Override
            public void run() {imgLikeAnim.setVisibility(View.INVISIBLE);}
        },500);
    }

    /**
     * Downloads the full-size bitmap and passes it to the activity to share. If the download fails
     * the bitmap is null, and only the spinner is hidden.
     */
    void shareImage(String url){
        pbLoading.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(url)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bmp) {
                        pbLoading.setVisibility(View.INVISIBLE);
                        if(bmp!=null) act.sharePicture(bmp);
                    }
                });
    }

    /**
     * Four choices are shown, and index 3 is Cancel. Any other choice posts the report type as
     * which+1, so the second reason sends type 2. The reply is only logged.
     */
    void askReport(final int pictID){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.str_report_title);

        builder.setItems(new CharSequence[]
                        {getString(R.string.str_report_1), getString(R.string.str_report_2),
                         getString(R.string.str_report_3), getString(R.string.str_btn_cancel)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which!=3){
                            Ion.with(getContext())
                                    .load("POST", "https://gallery-host.example/cb/uploads/rep.php")
                                    .setBodyParameter("code", "REPORT_CODE_PLACEHOLDER")
                                    .setBodyParameter("id", ""+pictID)
                                    .setBodyParameter("type",""+(which+1))
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        @Override
                                        public void onCompleted(Exception e, String result) {
                                            if(result!=null) Log.i("**REPORT","RES:"+result);
                                        }
                                    });
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Reads the fragment's images array directly, so it is only attached by setList once that
     * array is non-null.
     */
    public class galleryAdapter extends RecyclerView.Adapter<galleryAdapter.itemHolder> {
        @Override
        public itemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View inflatedView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_item,
                    viewGroup, false);
            return new itemHolder(inflatedView);
        }

        @Override
        public void onBindViewHolder(itemHolder holder, int i) {
           holder.setItem(i);
        }

        @Override
        public int getItemCount() {
            return images.length();
        }

        /**
         * One listener serves all five controls and tells them apart by view identity; pos holds
         * the bound position for the click.
         */
        public class itemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            int pos;
            ImageView mImage;
            ImageView btnDownload;
            ImageView btnShare;
            ImageView btnReport;
            LinearLayout btnLike;

            public itemHolder(View v){
                super(v);
                // Every cell is a cellSZ square, fixed when the holder is created.
                v.setLayoutParams(new AbsListView.LayoutParams(cellSZ, cellSZ));
                mImage=v.findViewById(R.id.imgItem);
                btnLike=v.findViewById(R.id.btnLike);
                btnDownload=v.findViewById(R.id.btnDownload);
                btnShare=v.findViewById(R.id.btnShare);
                btnReport=v.findViewById(R.id.btnReport);

                mImage.setOnClickListener(this);
                btnLike.setOnClickListener(this);
                btnDownload.setOnClickListener(this);
                btnShare.setOnClickListener(this);
                btnReport.setOnClickListener(this);
            }

            /**
             * Loads a thumbnail with the f=1 variant, while open and share use f=2. Also refreshes
             * the like control and shows the paint button only for types 2 and 6.
             */
            void setItem(int position){
                pos=position;
                String url="";

                try{
                    JSONObject item=images.getJSONObject(position);
                    url=String.format("https://gallery-host.example/cb/uploads/img.php?img=%s&f=1",item.getString("fname"));

                    int picID=item.getInt("id");
                    // The tag holds the picture id, so likeProc's callback can tell whether the
                    // row still shows that picture.
                    btnLike.setTag(picID);
                    likeProc(false, btnLike, picID, 1);

                    // only types 2 and 6 can be opened for painting
                    int type=item.getInt("type");

                    if(type==6||type==2){
                        btnDownload.setVisibility(View.VISIBLE);
                    }else{
                        btnDownload.setVisibility(View.INVISIBLE);
                    }
                }catch (Exception e){e.printStackTrace();}

                // The same drawable is shown while loading and if the load fails.
                Ion.with(mContext).load(url).
                        withBitmap().placeholder(R.drawable.open_image).
                        error(R.drawable.open_image).intoImageView(mImage);
            }

            @Override
            public void onClick(View v) {
                try{
                    String url;
                    // The item is read again at click time from the position stored by setItem.
                    JSONObject item=images.getJSONObject(pos);
                    if(v==mImage){
                        url=String.format("https://gallery-host.example/cb/uploads/img.php?img=%s&f=2",item.getString("fname"));
                        act.openImageFragment(url);
                    }else{
                        if(v==btnLike){
                            Log.i("***LIKE","POS:"+pos);
                            int state=2;
                            TextView txt=btnLike.findViewById(R.id.txtLike);
                            // Black text means not liked, so the click sends 2; any other colour,
                            // such as the teal tint, sends 3.
                            if(txt.getCurrentTextColor()!=Color.BLACK)state=3;
                            int picID=item.getInt("id");
                            likeProc(true, btnLike, picID, state);
                        }
                        if(v==btnDownload){
                            Log.i("***DOWNLOAD","POS:"+pos);
                            String svg=item.getString("svg");
                            // Names starting with IMS_ load from the uploads svg folder, and all
                            // others from the shared svg folder. For example, IMS_a opens
                            // uploads/svg/IMS_a.svg.
                            if(svg.startsWith("IMS_")){
                                String img_name="https://gallery-host.example/cb/uploads/svg/"+svg+".svg";
                                act.openPaintFragment(img_name,false);
                            }else{
                                String img_name="https://gallery-host.example/cb/svg/"+svg+".svg";
                                act.openPaintFragment(img_name,false);
                            }
                        }
                        if(v==btnShare){
                            Log.i("***SHARE","POS:"+pos);
                            url=String.format("https://gallery-host.example/cb/uploads/img.php?img=%s&f=2",item.getString("fname"));
                            shareImage(url);
                        }
                        if(v==btnReport){
                            Log.i("***REPORT","POS:"+pos);
                            int picID=item.getInt("id");
                            askReport(picID);
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        }
    }
}
