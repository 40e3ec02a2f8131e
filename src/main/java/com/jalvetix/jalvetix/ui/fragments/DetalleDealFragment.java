/*
 * Shows one deal on a page of DetalleDealActivity's pager, in one of two layouts: a list of child
 * products for a multi-product deal, or a detail page with image, HTML sections, folding panels,
 * option pickers, validity dates and rating. onCreateView picks the layout from isMultiproducto()
 * and fills it through configuraChilds or configurarVista. recuperaInfo, called from outside,
 * records a view event and may start the getDealInfo task. That task's onPostExecute merges the
 * fetched deal with fields of the current one, registers it in DealsList and rebuilds the same
 * views. The fragment reads and writes many fields of the host activity (currentDeal, mapa,
 * footerlayout, optionViews, layoutcomprar), so ctx must be a DetalleDealActivity.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ad4screen.sdk.A4S;
import com.appsflyer.AppsFlyerLib;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.maps.SupportMapFragment;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.ui.activities.DetalleDealActivity;
import com.jalvetix.jalvetix.ui.adapters.MultiProductoAdapter;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.util.model.MultiOption;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.GalleryImage;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RatingLayout;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.utils.TimeCalculator;
import com.jalvetix.jalvetix.utils.Utils;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.MyApplication;

import sylefen.android.classes.EventId;
import sylefen.android.classes.ItemType;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class DetalleDealFragment extends Fragment{

	/**
	 * Formats option prices with at most two decimals and no trailing zeros, so 3.5 becomes "3.5"
	 * and 12.0 becomes "12"; the decimal separator comes from the default locale.
	 */
	DecimalFormat decimalFormat = new DecimalFormat("###.##");

    WebView condicionescontent;

    ImageView imageveiwmapa;
    LinearLayout dinamiccontentlayoutoptions,recumeoptionslayout;

    public RelativeLayout contentlayoutmapa, selectorverde,selectornaranja;
    private int position;

    ImageView imageviewdestacados;
    WebView destacadoscontent;
    LinearLayout facebooklayout,twitterlayout,whatsapplayout;


    /**
     * multiOptionsAfegits and viewsAfegits are parallel lists kept by actualitzaResum: index i of
     * each refers to the same option group in the summary, and that index is reused to replace the
     * group's chosen value. arrayEscolta collects the header listener of every group view built by
     * configuraOptions.
     */
    ArrayList<MultiOption> multiOptionsAfegits = new ArrayList<MultiOption>();
    ArrayList<android.view.View.OnClickListener> arrayEscolta = new ArrayList<android.view.View.OnClickListener>();
    ArrayList<View> viewsAfegits = new ArrayList<View>();

	/**
	 * Created in the constructor that receives the deal.
	 */
	TimeCalculator tm;
	
	LayoutInflater inflater;

    LinearLayout dinamiccontentlayout;

    LinearLayout contentlayout;

    ImageView imageviewcondiciones;
    private Deal currentDeal;

    ScrollView scrollview;

    ImageView selectorarrow,selectorarrow2;

    ViewGroup container;
    public String css = "";

    public RelativeLayout mapaheaderlayout, destacadosheaderlayout, condicionesheaderlayout;
    
    LinearLayout correolayout;
    
    LinearLayout masinfoheaderlayout;
    
    ListView llista;
    
    View mainView;

    /**
     * When set, configurarVista shows this date's day and month name in valido4 in place of the
     * deal's end date, in every validity case.
     */
    Date currentParentDate;

    RobotoTextView valido1,valido2,valido3,valido4;
    
    private Activity ctx;

    /**
     * When true, configurarVista shows the deal title above the description, and configuramapa
     * keeps the map header for deals with more than one child.
     */
    boolean childselected = false;

    /**
     * Set by onCreateView; onPostExecute reads it to decide between refreshing the child list and
     * rebuilding the detail page.
     */
    boolean esmultiproducto = false;
    
    /**
     * Groups built by getDealActivity().buildMultiOptions(); the row click handlers in
     * configuraOptions change their selection and visibility flags in place and then redraw from
     * them.
     */
    ArrayList<MultiOption> options;
    /**
     * Gets one view per group on every configuraOptions call, redraws included.
     */
    ArrayList<View> vistasOpciones = new ArrayList<View>();
    
    RobotoTextView titledescription,valueAddress;

    RelativeLayout footer;
    
    /**
     * Each page keeps the activity it was built for as ctx.
     */
    public DetalleDealFragment(Activity context,Deal deal,int position) {
        this.position = position;
        this.ctx = context;
        this.currentDeal = deal;
        // Both constructors create etur, since its declaration further down has no initialiser and
        // recuperaInfo uses it.
        tm = new TimeCalculator();
        etur=new EturUtils();
    }

    /**
     * Decides whether to record a view and whether to fetch full details. When the detail level is
     * not -1, a view is recorded for a single-product deal and the fetch always starts; mainView
     * must already exist then, because its context goes to the task. At level -1 a multi-product
     * deal builds its child list and fetches only if not yet STATUSFULL, while a single-product
     * deal only records the view.
     */
    public void recuperaInfo(){
        if (getCurrentDeal().getNivellDetall()!=-1){
            if (!getCurrentDeal().isMultiproducto()) {
                etur.trackEvent(getCurrentDeal().getProductId(), (MyApplication) getActivity().getApplication(), getActivity().getApplicationContext(), EventId.view, ItemType.item, 1);
            }
            // The task shows its progress dialog on this view's context and, when done, rebuilds
            // this fragment's views.
            new getDealInfo(mainView.getContext()).execute();
        }else{
            if (getCurrentDeal().isMultiproducto()) {
                try {
                    if (mainView == null) {
                        // Lets a multi-product page be prepared before onCreateView has inflated
                        // it; exceptions from configuring the children are printed and do not stop
                        // the fetch below.
                        mainView = getDealActivity().getLayoutInflater().inflate(R.layout.multiproductolayout, null);
                    }
                    configuraChilds();
                } catch (Exception eio) {
                    eio.printStackTrace();
                }
                if (getCurrentDeal().getNivellDetall() != DealsList.STATUSFULL) {
                    new getDealInfo(mainView.getContext()).execute();
                }
            }else{
                etur.trackEvent(getCurrentDeal().getProductId(), (MyApplication) getActivity().getApplication(), getActivity().getApplicationContext(), EventId.view, ItemType.item, 1);
            }
        }
    }

    /**
     * Android uses this constructor when it recreates the fragment. getActivity() is still null at
     * this point, so ctx stays null. currentDeal stays null, and onCreateView then finishes the
     * activity.
     */
    public DetalleDealFragment() {
        try{
            if (ctx == null){
                ctx = getActivity();
            }
            etur=new EturUtils();
        }catch(Exception e){
            //dontcare!
        }
    }

    /**
     * Casts the stored activity on every call, so a null ctx gives null and any other activity
     * type throws ClassCastException.
     */
    public DetalleDealActivity getDealActivity(){
        return (DetalleDealActivity)ctx;
    }

    /**
     * Records item view events in recuperaInfo through MyApplication.
     */
    private EturUtils etur;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        if(getCurrentDeal()!=null) {
            ArrayList<Category> cats = DbHelper.readCategories(inflater.getContext(), AppConfig.getInstance().getCurrentStore(inflater.getContext()).getStoreId(), false, false);
            for (Category c : cats) {
                try {
                    if (!c.getId().equalsIgnoreCase(getCurrentDeal().getMainCategory())) {
                        continue;
                    }
                } catch (Exception eio) {
                    continue;
                }
                try {
                    AppConfig.getInstance().trackEvent(getActivity(), "offer_" + c.getName());
                } catch (Exception eio) {
                }
                break;
            }
        }

        // Kept so configuraOptions and actualitzaResum can inflate rows later.
        this.inflater = inflater;

        try{
            // The result is discarded; any exception, such as a null currentDeal on the activity,
            // is printed and ignored.
            getDealActivity().currentDeal.getTitle();
        }catch(Exception eio){
            eio.printStackTrace();
        }

        // Any exception while building, including a null deal after the fragment is recreated,
        // finishes the host activity; mainView may then be null and is returned as it is.
        try{
            if (getCurrentDeal().isMultiproducto()){
                mainView = inflater.inflate(R.layout.multiproductolayout, null);
                llista = (ListView)mainView.findViewById(R.id.llistamulti);
                esmultiproducto = true;
                configuraChilds();
            }else{
                mainView = inflater.inflate(R.layout.detalledeal, null);
                recumeoptionslayout = (LinearLayout)mainView.findViewById(R.id.recumeoptionslayout);
                try {
                    // A failure part way through configurarVista is swallowed, so the page keeps
                    // whatever views were already filled.
                    configurarVista();
                }catch (Exception Eio){

                }
                esmultiproducto = false;
            }
        }catch(Exception e){
            getActivity().finish();
        }


        this.container = container;
        return mainView;
    }

    /**
     * Binds every view of the detail layout and fills it from getCurrentDeal(). It runs from
     * onCreateView and again after a successful fetch, and each run rebinds the fields to the same
     * mainView and reloads every section. Sharing is set up first, and options, map, dates, rating
     * and device info follow the HTML sections.
     */
    private void configurarVista(){
        try {
            configuraCompartir();
        }catch(Exception eio){
            eio.printStackTrace();
        }
        destacadoscontent = (WebView) mainView.findViewById(R.id.destacatoscontent);

        destacadosheaderlayout = (RelativeLayout)mainView.findViewById(R.id.destacadosheaderlayout);
        
        condicionesheaderlayout = (RelativeLayout)mainView.findViewById(R.id.condicionesheaderlayout);

        condicionescontent = (WebView)mainView.findViewById(R.id.condicionesvalue);

        contentlayout = (LinearLayout)mainView.findViewById(R.id.contentlayout);

        whatsapplayout = (LinearLayout)mainView.findViewById(R.id.whatsapplayout);

        correolayout = (LinearLayout)mainView.findViewById(R.id.correolayout);

        imageveiwmapa = (ImageView)mainView.findViewById(R.id.imageViewmapa);

        footer = (RelativeLayout)mainView.findViewById(R.id.footer);

        titledescription = (RobotoTextView)mainView.findViewById(R.id.titledescription);

        facebooklayout = (LinearLayout)mainView.findViewById(R.id.facebooklayout);

        // The Facebook share row is shown only when the app configuration enables Facebook.
        if(AppConfig.getInstance().isTincfacebook())
            facebooklayout.setVisibility(View.VISIBLE);
        else
           facebooklayout.setVisibility(View.GONE);

        imageviewdestacados = (ImageView)mainView.findViewById(R.id.imageviewdestacados);
        
        mapaheaderlayout = (RelativeLayout)mainView.findViewById(R.id.mapaheaderlayout);

        imageviewcondiciones = (ImageView)mainView.findViewById(R.id.imageViewcondiciones);

        twitterlayout = (LinearLayout)mainView.findViewById(R.id.twitterlayout);

        selectorarrow = (ImageView)mainView.findViewById(R.id.selectorarrow);

        selectorarrow2 = (ImageView)mainView.findViewById(R.id.selectorarrow2);

        scrollview = (ScrollView)mainView.findViewById(R.id.scrollviewDetall);
        
        valueAddress = (RobotoTextView)mainView.findViewById(R.id.valueaddress);

        selectorverde = (RelativeLayout)mainView.findViewById(R.id.selectorverde);

        selectornaranja = (RelativeLayout)mainView.findViewById(R.id.selectornaranja);

        masinfoheaderlayout = (LinearLayout)mainView.findViewById(R.id.masinfolayout);

        dinamiccontentlayout = (LinearLayout)mainView.findViewById(R.id.dinamiccontentlayout);

        dinamiccontentlayoutoptions = (LinearLayout)mainView.findViewById(R.id.dinamiccontentlayoutOptions);

        contentlayoutmapa = (RelativeLayout)mainView.findViewById(R.id.contentlayoutmapa);

        WebView description = (WebView)mainView.findViewById(R.id.description);

        description.setBackgroundColor(getResources().getColor(R.color.app_gray));

        valido1 = (RobotoTextView)mainView.findViewById(R.id.valido1);
        valido2 = (RobotoTextView)mainView.findViewById(R.id.valido2);
        valido3 = (RobotoTextView)mainView.findViewById(R.id.valido3);
        valido4 = (RobotoTextView)mainView.findViewById(R.id.valido4);

        ImageView imatge = (ImageView)mainView.findViewById(R.id.imatge);

        // The placeholder drawable stays if the URL is missing or loading throws.
        try{
            GrpImageLoader.loadUrlOnImageView(imatge, getCurrentDeal().getImage(), R.drawable.placeholdergroupaliagris,getActivity());

        }catch(Exception e){

        }

        // Only a page opened for a chosen child shows the deal title above the description.
        if (childselected){
            titledescription.setVisibility(View.VISIBLE);
            titledescription.setText(getCurrentDeal().getTitle());
            css = "<head><style>" +
                    "h3{color: #0099cc;}" +
                    "p{color: #666;}" +
                    "ul{color: #666;}" +
                    "li{list-style: disc; color: #666;}" +
                    "strong{color: #666;}" +
                    "em{color: #666;}" +
                    "a{color: #0099cc;}" +
                    "</style></head>" +
                    "<body>" + getCurrentDeal().getDescription() + "</body>";
            // Every "%" becomes "&#37;", which the page shows as "%". loadDataWithBaseURL reads
            // the data as it is, so the "#" of colours and character references is kept.
            // stringToHTMLString never emits "%", so running it afterwards keeps the replacement
            // intact.
            description.loadDataWithBaseURL(null, stringToHTMLString(css.replace("%", "&#37;")), "text/html", "ISO-8859-15", null);
        }else{
            titledescription.setVisibility(View.GONE);
            try {
                css = "<head><style>" +
                        "h3{color: #0099cc;}" +
                        "p{color: #666;}" +
                        "ul{color: #666;}" +
                        "li{list-style: disc; color: #666;}" +
                        "strong{color: #666;}" +
                        "em{color: #666;}" +
                        "a{color: #0099cc;}" +
                        "</style></head>" +
                        "<body>" + getCurrentDeal().getDescription() + "</body>";
                description.loadDataWithBaseURL(null, stringToHTMLString(css.replace("%", "&#37;")), "text/html", "ISO-8859-15", null);
            }catch(Exception eio){
                //DONT CARE
            }
        }
        // The "more info" header is shown only when getDesc() is non-null, non-empty and not the
        // literal text "null", ignoring case.
        if (getCurrentDeal().getDesc()!=null && !getCurrentDeal().getDesc().equalsIgnoreCase("") && !getCurrentDeal().getDesc().equalsIgnoreCase("null")){
            masinfoheaderlayout.setVisibility(View.VISIBLE);
        }else{
            masinfoheaderlayout.setVisibility(View.GONE);
        }
        // getString on a colour resource gives "#aarrggbb", so removing "#ff" makes an opaque
        // colour into CSS "#rrggbb": "#ff0099cc" becomes "#0099cc". A colour with another alpha
        // keeps all eight digits.
        String mainColor = getResources().getString(R.color.main_color).replace("#ff", "#");
        String greyColor = getResources().getString(R.color.desc_gray).replace("#ff", "#");
        // A description handed to the activity, as configuraChilds does when opening a child,
        // takes precedence over the deal's own description.
        if (getDealActivity().description != null && !getDealActivity().description.equalsIgnoreCase("")){
            css = "<head><style>" +
                    "h3{color: "+mainColor+";}" +
                    "p{color: "+greyColor+";}" +
                    "ul{color: "+greyColor+";}" +
                    "li{list-style: disc; color: "+greyColor+";}" +
                    "strong{color: "+greyColor+";}" +
                    "em{color: "+greyColor+";}" +
                    "a{color: "+mainColor+";}" +
                    "</style></head>" +
                    "<body>" + getDealActivity().description + "</body>";
            description.loadDataWithBaseURL(null, stringToHTMLString(css.replace("%", "&#37;")), "text/html", "ISO-8859-15", null);
        }else{
            try {
                css = "<head><style>" +
                        "h3{color: "+mainColor+";}" +
                        "p{color: "+greyColor+";}" +
                        "ul{color: "+greyColor+";}" +
                        "li{list-style: disc; color: "+greyColor+";}" +
                        "strong{color: "+greyColor+";}" +
                        "em{color: "+greyColor+";}" +
                        "a{color: "+mainColor+";}" +
                        "</style></head>" +
                        "<body>" + getCurrentDeal().getDescription() + "</body>";
                description.loadDataWithBaseURL(null, stringToHTMLString(css.replace("%", "&#37;")), "text/html", "ISO-8859-15", null);
            }catch (Exception eio){
                eio.printStackTrace();
            }
        }
        // The featured section is hidden when its text is null, empty or the literal "null";
        // otherwise its header shows and the content is loaded, still folded until tapped.
        if (getCurrentDeal().getFeatured() != null && !getCurrentDeal().getFeatured().equalsIgnoreCase("") && !getCurrentDeal().getFeatured().equalsIgnoreCase("null")){
            destacadosheaderlayout.setVisibility(View.VISIBLE);
            css = "<head><style>" +
                    "h3{color: "+mainColor+";}" +
                    "p{color: "+greyColor+";}" +
                    "ul{color: "+greyColor+";}" +
                    "li{list-style: disc; color: "+greyColor+";}" +
                    "strong{color: "+greyColor+";}" +
                    "em{color: "+greyColor+";}" +
                    "a{color: "+mainColor+";}" +
                    "</style></head>" +
                    "<body>" + getCurrentDeal().getFeatured() + "</body>";
            destacadoscontent.loadDataWithBaseURL(null, stringToHTMLString(css.replace("%", "&#37;")), "text/html", "ISO-8859-15", null);
        }else{
            destacadosheaderlayout.setVisibility(View.GONE);
        }
        // Terms of one character or fewer are not loaded, and the conditions header's visibility
        // is not changed here.
        if (getCurrentDeal().getTerms() != null && getCurrentDeal().getTerms().length()>1){
            css = "<head><style>" +
                    "h3{color: "+mainColor+";}" +
                    "p{color: "+greyColor+";}" +
                    "ul{color: "+greyColor+";}" +
                    "li{list-style: disc; color: "+greyColor+";}" +
                    "strong{color: "+greyColor+";}" +
                    "em{color: "+greyColor+";}" +
                    "a{color: "+mainColor+";}" +
                    "</style></head>" +
                    "<body>" + getCurrentDeal().getTerms() + "</body>";
            condicionescontent.loadDataWithBaseURL(null, stringToHTMLString(css.replace("%", "&#37;")), "text/html", "ISO-8859-15", null);
        }
        // Gallery and panel listeners are set before options and map, and all of these run on
        // every rebuild, so listeners are replaced rather than added.
        configuraGaleria();
        configuradesplegables();
        boolean multiOptions = getCurrentDeal().isMultiOptions();

        // With exactly one child, the child's multi-option flag decides, and its option groups are
        // copied onto this deal so the pickers show the child's choices.
        if (getCurrentDeal().getChildProducts()!= null && getCurrentDeal().getChildProducts().size() == 1) {
            multiOptions = getCurrentDeal().getChildProducts().get(0).isMultiOptions();
            if (multiOptions){
                getCurrentDeal().setArrayMultiOptions(getCurrentDeal().getChildProducts().get(0).getMultiOptions());
            }
        }
        if (multiOptions){
            options = getDealActivity().buildMultiOptions();
            configuraOptions();
        }
        configuramapa();

        try{
            // Three cases set the four validity texts. With both dates and a main category other
            // than "290" it shows "valid from" day and month, then the end date. Otherwise all
            // four are hidden first; coupon start mode "BD" shows only "Entrega antes del" and the
            // end date, and any other mode shows start and end. An exception, such as a null start
            // date in the last case, is swallowed and leaves the texts in the state they had when
            // it was thrown.
            if (getCurrentDeal().getStartDate() != null && getCurrentDeal().getEndDate()!= null && getCurrentDeal().getMainCategory() != null && !getCurrentDeal().getMainCategory().equalsIgnoreCase("290")){
                valido1.setText(ctx.getResources().getString(R.string.detalle_validodel));
                // getDate() is the day of the month and "MMMM" the full month name in the default
                // locale, so a start on the fifth of a month shows as " 5 " followed by that
                // month's name.
                valido2.setText(" "+Integer.toString(getCurrentDeal().getStartDate().getDate())+" " + new SimpleDateFormat("MMMM").format(getCurrentDeal().getStartDate()) + " ");
                valido3.setText(ctx.getResources().getString(R.string.detalle_al));
                // The end date uses the numeric "yyyy MM dd" pattern, unlike the start date.
                SimpleDateFormat sf = new SimpleDateFormat("yyyy MM dd");
                valido4.setText(" "+sf.format(currentDeal.getEndDate())+" ");
                if (currentParentDate != null) {
                    valido4.setText(" " + Integer.toString(currentParentDate.getDate()) + " " + new SimpleDateFormat("MMMM").format(currentParentDate) + " ");
                }

                valido1.setVisibility(View.VISIBLE);
                valido2.setVisibility(View.VISIBLE);
                valido3.setVisibility(View.VISIBLE);
                valido4.setVisibility(View.VISIBLE);
            }else {
                valido1.setVisibility(View.GONE);
                valido2.setVisibility(View.GONE);
                valido3.setVisibility(View.GONE);
                valido4.setVisibility(View.GONE);
                if(getCurrentDeal().getCouponStartMode()!= null && getCurrentDeal().getCouponStartMode().equalsIgnoreCase("BD")){
                    valido1.setText("Entrega antes del ");
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy MM dd");
                    valido4.setText(" "+sf.format(currentDeal.getEndDate())+" ");
                    if (currentParentDate != null) {
                        valido4.setText(" " + Integer.toString(currentParentDate.getDate()) + " " + new SimpleDateFormat("MMMM").format(currentParentDate) + " ");
                    }



                    valido1.setVisibility(View.VISIBLE);
                    valido2.setVisibility(View.GONE);
                    valido3.setVisibility(View.GONE);
                    valido4.setVisibility(View.VISIBLE);

                }else {
                    valido1.setText("Entrega del");
                    valido2.setText(" "+Integer.toString(getCurrentDeal().getStartDate().getDate())+" " + new SimpleDateFormat("MMMM").format(getCurrentDeal().getStartDate()) + " ");
                    valido3.setText(ctx.getResources().getString(R.string.detalle_al));
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy MM dd");
                    valido4.setText(" "+sf.format(currentDeal.getEndDate())+" ");
                    if (currentParentDate != null){
                        valido4.setText(" "+Integer.toString(currentParentDate.getDate())+" " + new SimpleDateFormat("MMMM").format(currentParentDate) + " ");
                    }

                    valido1.setVisibility(View.VISIBLE);
                    valido2.setVisibility(View.VISIBLE);
                    valido3.setVisibility(View.VISIBLE);
                    valido4.setVisibility(View.VISIBLE);
                }
            }
        }catch(Exception eio){

        }
        
        // The rating row shows only with a positive sample count, which appears in brackets: 12
        // samples give "(12)".
        LinearLayout ratingLayout = (LinearLayout)mainView.findViewById(R.id.dealRatingLayout);
        if (currentDeal.getRating()!= null && currentDeal.getRating().getSamples() != null && currentDeal.getRating().getSamples() > 0) {
            RobotoTextView ratingText = (RobotoTextView)mainView.findViewById(R.id.dealRatingText);
            ratingText.setText("(" + currentDeal.getRating().getSamples() + ")");
            RatingLayout ratingImg = (RatingLayout)mainView.findViewById(R.id.dealRatingImg);
            ratingImg.setRating(currentDeal.getRating().getScore());
            ratingLayout.setVisibility(View.VISIBLE);
        } else {
            ratingLayout.setVisibility(View.GONE);
        }



        //Envio rastreo producto
        Category category =getCurrentDeal().getFirstCategoryId(ctx);
        Bundle bundle = new Bundle();
        bundle.putString("last_product_seen",getCurrentDeal().getTitle());
        if(category!=null)
            bundle.putString("last_category_seen",category.getId());
        bundle.putString("last_subcategory_seen", getCurrentDeal().getFirstSubCategoryId(category));
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd k:m:s");
        bundle.putString("last_product_seen_date",sf.format(new Date()));
        A4S.get(getActivity()).updateDeviceInfo(bundle);

    }

    /**
     * Parses "yyyy-MM-dd"; only a ParseException falls back to the current deal's end date.
     */
    public Date getDate(String date){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date result;
        try {
            result = df.parse(date);
        }catch(ParseException p){
            result = currentDeal.getEndDate();
        }
        return result;
    }

    /**
     * Makes four headers work as an accordion. Opening more info, featured, map or conditions
     * closes the other three, resetting their arrows, hiding the footer and emptying the map
     * container. Closing one only hides it. After an open, a scroll is posted so it runs once the
     * new layout is measured, moving 400, 425, 465 or 485 pixels.
     */
    private void configuradesplegables(){
        final ImageView im = (ImageView)mainView.findViewById(R.id.imageviewmasinfo);
        mainView.findViewById(R.id.masinfoheaderlayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainView.findViewById(R.id.masinfocontent).getVisibility() == View.GONE){
                    mainView.findViewById(R.id.masinfocontent).setVisibility(View.VISIBLE);
                    WebView wb = (WebView)mainView.findViewById(R.id.masinfocontent);
                    if (getCurrentDeal().getDesc() != null) {
                        // The asset base URL lets the relative 'css/style.css' link load from the
                        // app's assets; the content is reloaded on every open.
                        wb.loadDataWithBaseURL("file:///android_asset/", "<html><head><link rel=stylesheet href='css/style.css'></head><body>" + getCurrentDeal().getDesc() + "</body></html>", "text/html", "UTF-8", "");
                    }
                    scrollview.post(new Runnable() {
                    	
                    	@Override
                    	public void run() {
                    		scrollview.scrollBy(0, 400);
                    	}
                    });
                    im.setImageResource(R.drawable.icoup);
                    destacadoscontent.setVisibility(View.GONE);
                    imageviewdestacados.setImageResource(R.drawable.icodown);
                    contentlayoutmapa.setVisibility(View.GONE);
                    valueAddress.setText("");
                    imageveiwmapa.setImageResource(R.drawable.icodown);
                    footer.setVisibility(View.GONE);
                    contentlayoutmapa.removeAllViews();
                    condicionescontent.setVisibility(View.GONE);
                    imageviewcondiciones.setImageResource(R.drawable.icodown);
                } else {
                    mainView.findViewById(R.id.masinfocontent).setVisibility(View.GONE);
                    im.setImageResource(R.drawable.icodown);
                }
            }
        });
        destacadosheaderlayout.setOnClickListener(new OnClickListener() {
        	
        	@Override
        	public void onClick(View arg0) {
        		if (destacadoscontent.getVisibility() == View.GONE){
        			imageviewdestacados.setImageResource(R.drawable.icoup);
        			destacadoscontent.setVisibility(View.VISIBLE);
        			contentlayoutmapa.setVisibility(View.GONE);
        			mainView.findViewById(R.id.masinfocontent).setVisibility(View.GONE);
        			im.setImageResource(R.drawable.icodown);
        			valueAddress.setText("");
        			imageveiwmapa.setImageResource(R.drawable.icodown);
        			footer.setVisibility(View.GONE);
        			contentlayoutmapa.removeAllViews();
        			condicionescontent.setVisibility(View.GONE);
        			imageviewcondiciones.setImageResource(R.drawable.icodown);
        			scrollview.post(new Runnable() {
                    	
                    	@Override
                    	public void run() {
                    		scrollview.scrollBy(0, 425);
                    	}
                    });
        		} else {
        			// Closing the featured panel plays the activity's animin animation.
        			destacadoscontent.setAnimation(getDealActivity().animin);
        			getDealActivity().animin.start();
        			destacadoscontent.setVisibility(View.GONE);
        			imageviewdestacados.setImageResource(R.drawable.icodown);
        		}
        	}
        });
        mapaheaderlayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (contentlayoutmapa.getVisibility() == View.GONE){
                    imageveiwmapa.setImageResource(R.drawable.icoup);
                    mainView.findViewById(R.id.masinfocontent).setVisibility(View.GONE);
                    im.setImageResource(R.drawable.icodown);
                    contentlayoutmapa.setVisibility(View.VISIBLE);
                    // Opening the map gives the activity this page's container and footer, so the
                    // activity draws into the page that is showing.
                    getDealActivity().contentMapaLayout = contentlayoutmapa;
                    getDealActivity().mapa = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapDetall1)).getMap();
                    footer.setVisibility(View.VISIBLE);
                    valueAddress.setText("");
                    getDealActivity().footerlayout = footer;
                    if (AppConfig.getInstance().getLocation() != null) {
                        // Builds one address per line; with a known user location each line gets
                        // the deal's distance, the same value for every address. Two locations
                        // become "A (1.2 km )\nB (1.2 km )", with no newline after the last.
                        for (int i = 0;i<getCurrentDeal().getArrayGeoLocations().size();i++){
                            if (i == getCurrentDeal().getArrayGeoLocations().size()-1){
                                valueAddress.setText(valueAddress.getText()+getCurrentDeal().getArrayGeoLocations().get(i).getAddress()+" ("+getCurrentDeal().getDistance(false)+" km )");
                            }else{
                                valueAddress.setText(valueAddress.getText()+getCurrentDeal().getArrayGeoLocations().get(i).getAddress()+" ("+getCurrentDeal().getDistance(false)+" km )\n");
                            }
                        }
                    }else{
                        for (int i = 0;i<getCurrentDeal().getArrayGeoLocations().size();i++){
                            if (i == getCurrentDeal().getArrayGeoLocations().size()-1){
                                valueAddress.setText(valueAddress.getText()+getCurrentDeal().getArrayGeoLocations().get(i).getAddress());
                            }else{
                                valueAddress.setText(valueAddress.getText()+getCurrentDeal().getArrayGeoLocations().get(i).getAddress()+"\n");
                            }
                        }
                    }
                    try {
                        // The activity keeps a single map layout that all pages share; it is added
                        // here and removed by removeAllViews when a panel closes, since a view can
                        // have only one parent. If it is still attached elsewhere, addView throws,
                        // the exception is swallowed and the container stays empty.
                        contentlayoutmapa.addView(getDealActivity().layoutmapadetalle);
                        getDealActivity().mapa = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapDetall1)).getMap();
                        getDealActivity().DibujaMapa();
                    }catch(Exception eio){

                    }
                    destacadoscontent.setVisibility(View.GONE);
                    imageviewdestacados.setImageResource(R.drawable.icodown);
                    condicionescontent.setVisibility(View.GONE);
                    imageviewcondiciones.setImageResource(R.drawable.icodown);
                    scrollview.post(new Runnable() {
                    	
                    	@Override
                    	public void run() {
                    		scrollview.scrollBy(0, 465);
                    	}
                    });
                } else {
                    contentlayoutmapa.setAnimation(getDealActivity().animin);
                    getDealActivity().animin.start();
                    contentlayoutmapa.setVisibility(View.GONE);
                    valueAddress.setText("");
                    imageveiwmapa.setImageResource(R.drawable.icodown);
                    footer.setVisibility(View.GONE);
                    contentlayoutmapa.removeAllViews();
                }
            }
        });
        condicionesheaderlayout.setOnClickListener(new OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if (condicionescontent.getVisibility() == View.GONE){
        			imageviewcondiciones.setImageResource(R.drawable.icoup);
        			mainView.findViewById(R.id.masinfocontent).setVisibility(View.GONE);
        			im.setImageResource(R.drawable.icodown);
        			condicionescontent.setVisibility(View.VISIBLE);
        			destacadoscontent.setVisibility(View.GONE);
        			imageviewdestacados.setImageResource(R.drawable.icodown);
        			contentlayoutmapa.setVisibility(View.GONE);
        			valueAddress.setText("");
        			imageveiwmapa.setImageResource(R.drawable.icodown);
        			footer.setVisibility(View.GONE);
        			contentlayoutmapa.removeAllViews();
        			scrollview.post(new Runnable() {
                    	
                    	@Override
                    	public void run() {
                    		scrollview.scrollBy(0, 485);
                    	}
                    });
        		} else {
        			condicionescontent.setVisibility(View.GONE);
        			imageviewcondiciones.setImageResource(R.drawable.icodown);
        		}
        	}
        });
    }
    
    /**
     * Rebuilds every option group from the flags in options, clearing the container first; row
     * clicks call it again to redraw. The orange selector toggles the whole list and, on opening,
     * scrolls to 250 pixels.
     */
    private void configuraOptions() {
    	dinamiccontentlayoutoptions.setVisibility(View.VISIBLE);
    	dinamiccontentlayoutoptions.removeAllViews();
    	selectornaranja.setVisibility(View.VISIBLE);
    	selectorarrow2.setImageResource(R.drawable.upselector);
    	selectornaranja.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (dinamiccontentlayoutoptions.getVisibility() == View.GONE){
	    			dinamiccontentlayoutoptions.setVisibility(View.VISIBLE);
	    			selectorarrow2.setImageResource(R.drawable.upselector);
	    			scrollview.post(new Runnable() {
                    	
                    	@Override
                    	public void run() {
                    		scrollview.scrollTo(0, 250);
                    	}
                    });
	    		} else {
	    			dinamiccontentlayoutoptions.setVisibility(View.GONE);
	    			selectorarrow2.setImageResource(R.drawable.downselector);
	    		}
			}
		});
    	for (int i = 0;i<options.size();i++){
    		LinearLayout vista = (LinearLayout)inflater.inflate(R.layout.optionlayout, null);
    		RobotoTextView title = (RobotoTextView)vista.findViewById(R.id.robotoopciontexto);
    		MultiOption m = options.get(i);
    		title.setText(m.getTitle());
    		vista.setTag(m);
    		OnClickListener escolta = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only children from index 2 on are toggled, so the first two views of the
					// inflated group layout stay visible while the option rows appended below
					// fold.
					for (int z = 2;z<vista.getChildCount();z++){
		            	if (vista.getChildAt(z).getVisibility() == View.VISIBLE){
		            		vista.getChildAt(z).setVisibility(View.GONE);
		            	}else{
		            		vista.getChildAt(z).setVisibility(View.VISIBLE);
		            	}
		            }
				}
			};
			arrayEscolta.add(escolta);
			vista.setOnClickListener(escolta);
			vistasOpciones.add(vista);
			for (int x = 0;x<options.get(i).getOptions().size();x++){
	            View vistachild = inflater.inflate(R.layout.optionchildlayout, null);
	            RobotoTextView titlechild = (RobotoTextView)vistachild.findViewById(R.id.robotoopciontextochild);
	            ImageButton greencheck = (ImageButton)vistachild.findViewById(R.id.greencheck);
	            DefinitionMultiOption df = options.get(i).getOptions().get(x);
                // A price that parses to a positive number is appended, so "2.5" shows as "Title (
                // +2.5" followed by the euro string and " )". An "incremental" option then
                // replaces that text with the price per coupon.
                if(df.getPrice() != null && !df.getPrice().equals("") && Utils.isValidDouble(df.getPrice()) && Double.parseDouble(df.getPrice()) > 0){
                    titlechild.setText(df.getTitle()+" ( +"+decimalFormat.format(Double.parseDouble(df.getPrice()))+ctx.getResources().getString(R.string.euro)+" )");
                }else{
                    titlechild.setText(df.getTitle());
                }

                if (df.getType().equalsIgnoreCase("incremental")){
                    titlechild.setText(df.getTitle()+" ("+decimalFormat.format(Double.parseDouble(df.getPrice()))+ctx.getResources().getString(R.string.euro) + " x " +ctx.getResources().getString(R.string.detallecupon_title)+" )");
                }

                if (df.isSelected()){
	            	greencheck.setVisibility(View.VISIBLE);
	            }else{
	            	greencheck.setVisibility(View.GONE);
	            }
                // Stamps each definition with its group title; the click logic matches groups by
                // it and the summary uses it.
                df.setTitleToCompra(options.get(i).getTitle());
                if (!df.isVisible()){
                	vistachild.setVisibility(View.GONE);
                }
	            vistachild.setTag(df);
	            final int finalI = i;
				final int finalX = x;
				// The row's tag is the same object as
				// options.get(finalI).getOptions().get(finalX). In each of the options.size()
				// passes, all definitions of the clicked group are cleared before the check, so
				// the clicked one always ends selected and its siblings deselected. A definition
				// with second-level options also hides every group during these passes.
				vistachild.setOnClickListener(new OnClickListener() {
	            	
					@Override
					public void onClick(View v) {
						DefinitionMultiOption dfselected = (DefinitionMultiOption)v.getTag();
						for (int m = 0;m<options.size();m++){
							for (int w = 0;w<options.get(finalI).getOptions().size();w++){
		            			options.get(finalI).getOptions().get(w).setSelected(false);
		            			if (dfselected.getArraySegundoNivel() != null && dfselected.getArraySegundoNivel().size() > 0){
		            				options.get(m).setVisible(false);
		            			}
		            		}
							if (dfselected.isSelected()){
								options.get(finalI).getOptions().get(finalX).setSelected(false);
							} else {
								options.get(finalI).getOptions().get(finalX).setSelected(true);
							}
						}
						// Shows the groups whose parent definition has the clicked title.
						// Otherwise it hides every row of the group when the clicked definition
						// has a parent, and when it has none hides only the rows of the clicked
						// definition's own group, folding it after a choice.
						for (int h = 0;h<options.size();h++){
							if (options.get(h).getDefinitionMultiOptionPadre() != null && options.get(h).getDefinitionMultiOptionPadre().getTitle().equalsIgnoreCase(dfselected.getTitle())){
		    					options.get(h).setVisible(true);
		    				} else if (dfselected.getDefinitionMultiOptionPadre() != null){
		    					for (int u = 0;u<options.get(h).getOptions().size();u++){
		    						options.get(h).getOptions().get(u).setVisible(false);
		    					}
		    				} else{
		    					for (int u = 0;u<options.get(h).getOptions().size();u++){
		    						if (options.get(h).getTitle().equalsIgnoreCase(dfselected.getTitleToCompra())){
		    							options.get(h).getOptions().get(u).setVisible(false);
		    						}
		    					}
		    				}
						}
						
						// Redraws from the updated flags before the summary is updated with the
						// clicked group.
						configuraOptions();
						DefinitionMultiOption clickedOption = (DefinitionMultiOption)v.getTag();
	    				MultiOption clickedGroup = (MultiOption)vista.getTag();
	    				clickedOption.setTitleToCompra(clickedGroup.getTitle());
	    				actualitzaResum(clickedOption,clickedGroup);
					}
				});
	            // A related group is shown only when flagged visible. The check depends on the
	            // group, not the row, so it gives the same result for each row.
	            if (options.get(i).isRelated()){
	            	vista.setVisibility(View.GONE);
	            	if (options.get(i).isVisible()){
	            		vista.setVisibility(View.VISIBLE);
	            	}
	            }
	            vista.addView(vistachild);
	        }
			dinamiccontentlayoutoptions.addView(vista);
            // The activity's optionViews list grows on every redraw.
            getDealActivity().optionViews.add(vista);
		}
	}
    
    /**
     * Keeps one summary row per group, matched by title ignoring case. A new group adds a row and
     * appends to both lists and to the deal's selected definitions. For a known group, a
     * definition with second-level options resets the summary and selections to this one; any
     * other replaces the value text and selection at the group's index. With two needed choices,
     * picking a size then a colour makes two rows and folds the pickers, and a new size replaces
     * index 0.
     */
    private void actualitzaResum(DefinitionMultiOption df,MultiOption mo) {
    	boolean conte = false;
    	int indexof = 0;
    	for (int i = 0;i<multiOptionsAfegits.size();i++){
    		if (multiOptionsAfegits.get(i).getTitle().equalsIgnoreCase(mo.getTitle())){
    			conte = true;
    			indexof = i;
    			break;
    		}
    	}
    	if (!conte){
    		recumeoptionslayout.setVisibility(View.VISIBLE);
    		View vistachild = inflater.inflate(R.layout.layoutresumeoption, null);
    		RobotoTextView title = (RobotoTextView)vistachild.findViewById(R.id.optiontitle);
    		RobotoTextView value = (RobotoTextView)vistachild.findViewById(R.id.optionvalue);
    		title.setText(mo.getTitle());
    		value.setText(df.getTitle());
    		df.setTitleToCompra(mo.getTitle());
    		recumeoptionslayout.addView(vistachild);
    		multiOptionsAfegits.add(mo);
    		viewsAfegits.add(value);
    		getCurrentDeal().getSelectedDefinitions().add(df);
    	} else {
    		if (df.getArraySegundoNivel() != null && df.getArraySegundoNivel().size() != 0){
    			recumeoptionslayout.removeAllViews();
    			viewsAfegits = new ArrayList<View>();
    			View vistachild = inflater.inflate(R.layout.layoutresumeoption, null);
    			RobotoTextView title = (RobotoTextView)vistachild.findViewById(R.id.optiontitle);
    			RobotoTextView value = (RobotoTextView)vistachild.findViewById(R.id.optionvalue);
    			title.setText(mo.getTitle());
    			value.setText(df.getTitle());
    			df.setTitleToCompra(mo.getTitle());
    			recumeoptionslayout.addView(vistachild);
    			viewsAfegits.add(value);
    			multiOptionsAfegits = new ArrayList<MultiOption>();
    			multiOptionsAfegits.add(mo);
    			getCurrentDeal().setSelectedDefinitions(new ArrayList<DefinitionMultiOption>());
    			getCurrentDeal().getSelectedDefinitions().add(df);
    		} else {
    			// indexof is the position of the matching group in multiOptionsAfegits. The new
    			// definition replaces the old one at that position, so the indexes stay aligned.
    			RobotoTextView value = (RobotoTextView)viewsAfegits.get(indexof).findViewById(R.id.optionvalue);
        		value.setText(df.getTitle());
        		getCurrentDeal().getSelectedDefinitions().set(indexof, df);
    		}
    		
    	}
    	// The picker list folds once the count of selected definitions equals what the deal needs.
    	if (getCurrentDeal().getSelectedDefinitions().size() == getCurrentDeal().getSelectionneeded()){
        	dinamiccontentlayoutoptions.setVisibility(View.GONE);
        }
    	// The app configuration receives the same list object the deal holds.
    	AppConfig.getInstance().setSelectedOptions(getCurrentDeal().getSelectedDefinitions());
    }

    /**
     * Fills the child list of a multi-product deal. Items use the photo layout when the deal has a
     * layout value, and the adapter is told the first non-purchasable child. A deal that cannot be
     * bought shows the activity's error first. Tapping a child opens another detail activity for
     * it alone.
     */
    private void configuraChilds(){
        boolean havefoto = false;
        if (getCurrentDeal().getLayout() != null && !getCurrentDeal().getLayout().equalsIgnoreCase("")){
            havefoto = true;
        }
        if (!getCurrentDeal().isPurchasable()){
            getDealActivity().showNoPurchasableError();
        }
        // Sorting the deal's own list in place keeps the tapped position in the listener below
        // matching the adapter's order.
        Collections.sort(getCurrentDeal().getChildProducts(),new Deal.ChildProductComparator());
        MultiProductoAdapter mpAdapter = new MultiProductoAdapter(ctx,getCurrentDeal().getChildProducts(),havefoto);
        mpAdapter.setFirstNoPurchasablePosition(getCurrentDeal().getFirstNoPurchasableChild());
        llista.setAdapter(mpAdapter);
        mpAdapter.notifyDataSetChanged();
        llista.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intento = new Intent(ctx,DetalleDealActivity.class);
                intento.putExtra("onlydeal", true);
                intento.putExtra("noinfo", true);
                // Setting the parent before the child goes into the intent lets the detail page
                // fall back to the parent's image and link when sharing.
                getCurrentDeal().getChildProducts().get(position).setParent(getCurrentDeal());
                intento.putExtra("result", getCurrentDeal().getChildProducts().get(position));
                intento.putExtra("position","0");
                try {
                    // With a layout value the child's title description is sent, otherwise its
                    // description; an exception sends "".
                    if (getCurrentDeal().getLayout() != null && !getCurrentDeal().getLayout().equalsIgnoreCase("")) {
                        intento.putExtra("description", getCurrentDeal().getChildProducts().get(position).getTitleDescription());
                    } else {
                        intento.putExtra("description",getCurrentDeal().getChildProducts().get(position).getDescription());
                    }
                }catch(Exception eio){
                    intento.putExtra("description","");
                }

                ArrayList<Deal> deals = new ArrayList<Deal>();
                deals.add(getCurrentDeal().getChildProducts().get(position));
                // Registers the child in DealsList as fully loaded and passes its product id, with
                // the "noinfo" extra.
                DealsList.getInstance().addDeals(deals);
                getCurrentDeal().getChildProducts().get(position).setNivellDetall(DealsList.STATUSFULL);
                intento.putExtra("selectedDeal",getCurrentDeal().getChildProducts().get(position).getProductId());
                startActivity(intento);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
            }
        });
    }
    
    /**
     * The map header follows isLocalizable(), but a deal with more than one child hides it unless
     * a child was chosen; getChildProducts() must not be null here.
     */
    public void configuramapa(){
        if (getCurrentDeal().isLocalizable()){
        	mapaheaderlayout.setVisibility(View.VISIBLE);
        }else{
        	mapaheaderlayout.setVisibility(View.GONE);
        }

        if (currentDeal.getChildProducts().size()>1 && !childselected ){
            mapaheaderlayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the gallery activity with the deal as the "plan" extra only when the media gallery has
     * at least one item; otherwise the tap does nothing.
     */
    public void configuraGaleria(){
        ImageView imatge = (ImageView)mainView.findViewById(R.id.imatge);
        imatge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (getCurrentDeal().getMediaGallery() != null && getCurrentDeal().getMediaGallery().size() > 0) {
                    Intent intent = new Intent(ctx, GalleryImage.class);
                    intent.putExtra("plan", getCurrentDeal());
                    startActivity(intent);
                }
            }
        });
    }
    
    /**
     * Sends a plain-text share with the title as subject and the share text plus the deal URL as
     * body; no chooser is built here, so the system picks or asks.
     */
    public void configuraCompartir(){
        ImageButton compartir = (ImageButton)mainView.findViewById(R.id.sharecompartirbutton);
        compartir.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("click compartir!");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, currentDeal.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dealShareText)+" "+ getCurrentDeal().getUrl());
                startActivity(intent);
            }
        });
    }
  
    /**
     * Looks up the package by name; NameNotFoundException means not installed.
     */
    private boolean isAppInstalled(String uri) {
    	PackageManager packageManager = ctx.getPackageManager();
        boolean installed = false;
        try {
           packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }
    
    /**
     * If the Twitter app is installed, shares "title - url" and aims the intent at the last
     * matching activity whose package ends with "twitter" or whose name contains it. With no match
     * the intent stays implicit. Exceptions are ignored, and the tracking event is sent only after
     * startActivity returns. Without the app, the store page for the package is opened.
     */
    public void comparteTwitter(){
    	if (isAppInstalled("com.twitter.android")){
    		String shareText = getCurrentDeal().getTitle() + " - "+ getCurrentDeal().getUrl();
    		try{
    			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");
	    		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	    		PackageManager pm = ctx.getPackageManager();
	    		List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
	    		ResolveInfo best = null;
	    		
	    		for (final ResolveInfo info : matches) {
	    		    if (info.activityInfo.packageName.contains("whatsapp")) {
	    		    }
	    		    if (info.activityInfo.packageName.endsWith("twitter") || info.activityInfo.name.toLowerCase().contains("twitter")) 
	    		        best = info;
	    		}
	    		
	    		if (best != null)
	    		    shareIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
	    		startActivity(shareIntent);
	    		AppConfig.getInstance().trackEvent(ctx, "Compartir oferta");
    		}catch(Exception io){
    			
    		}
    	} else{
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse("market://details?id=com.twitter.android"));
    		startActivity(intent);
    	}
    }

    /**
     * Opens the Facebook session, allowing its login screen, then asks for the current user. When
     * a user comes back, it builds a share dialog with the deal's image and link, or the parent's
     * when either is null, and hands the pending call to the activity's uiHelper. Exceptions while
     * building or presenting are ignored.
     */
    public void goToFacebook(){
        Session.openActiveSession(ctx, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                if (getCurrentDeal().getImage() != null && getCurrentDeal().getUrl()!=null) {
                                    try{
                                        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ctx)
                                                .setPicture(getCurrentDeal().getImage())
                                                .setLink(getCurrentDeal().getUrl())
                                                .build();
                                        getDealActivity().uiHelper.trackPendingDialogCall(shareDialog.present());
                                    }catch(Exception eio){

                                    }
                                }else{
                                    try{
                                        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ctx)
                                                .setPicture(getCurrentDeal().getParent().getImage())
                                                .setLink(getCurrentDeal().getParent().getUrl())
                                                .build();
                                        getDealActivity().uiHelper.trackPendingDialogCall(shareDialog.present());
                                    }catch(Exception eio){

                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the output with a buffer sized to the input, which grows as references are added;
     * null input throws. Each half of a surrogate pair becomes its own reference, so U+1F600 is
     * written "&#55357;&#56832;".
     */
    public static String stringToHTMLString(String string) {
        StringBuffer sb = new StringBuffer(string.length());
        int len = string.length();
        for (int i = 0; i < len; i++) {
            char c = string.charAt(i);
            // Code units from 160 up become decimal references, e.g. 'é' (233) becomes "&#233;"
            // and '€' (8364) becomes "&#8364;". Those characters then no longer depend on the
            // "ISO-8859-15" charset passed to loadDataWithBaseURL. Values below 160 are copied as
            // they are.
            int ci = 0xffff & c;
            if (ci < 160 )
                // below 160: kept as is
                sb.append(c);
            else {
                // otherwise written as a numeric character reference
                sb.append("&#");
                sb.append(new Integer(ci).toString());
                sb.append(';');
            }
        }
        return sb.toString();
    }

    public Deal getCurrentDeal() {
        return currentDeal;
    }

    /**
     * Updates the activity's deal and the fragment's deal together. A serviticket value of "true",
     * or one ending in "1" such as "1" or "01", relabels the activity's buy button to continue.
     */
    private void setCurrentDeal(Deal deal) {
        getDealActivity().currentDeal = deal;
        if(deal.getServiticket() != null && (deal.getServiticket().equals("true") || deal.getServiticket().endsWith("1"))) {
            ((RobotoTextView) getDealActivity().findViewById(R.id.dealComprar)).setText(getString(R.string.serviticket_button_continuar));
        }
        currentDeal = deal;
    }

    /**
     * For each attribute category id, rereads the categories of the deal's store. At the first id
     * not found, using Category's equals, it records a last click on that id and stops.
     */
    private void configSubfamily(Deal deal) {
        if (deal.getAttributesCategory()!= null){
            for (String categoryId:deal.getAttributesCategory()) {
                Category category = new Category();
                category.setId(categoryId);
                ArrayList<Category> categories = DbHelper.readCategories(getActivity(),deal.getStore_id(),false,false);
                if (!categories.contains(category)){
                    DbHelper.setLastClickToCategory(getActivity(), category.getId());
                    return;
                }
            }
        }
    }
    
    /**
     * Fetches full deal details off the main thread. doInBackground returns a Deal on success, the
     * message text of a JSON, network or API error, or null. onPostExecute either merges and
     * redraws or shows the error on the visible page.
     */
    private class getDealInfo extends AsyncTask<String,Void,Object>{
        MyProgressDialog dialog;
        /**
         * This shadows the outer ctx. The task uses the context of the view it was started from.
         */
        Context ctx;
        public getDealInfo(Context ctx){
            this.ctx = ctx;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialog = new MyProgressDialog(ctx);
                dialog.show(ctx,  "", "");
            }catch(Exception eio){

            }
        }
        
        @Override
        protected Object doInBackground(String... params) {
            Object result = null;
            try {
                // Only these three exception types become results; any other exception is not
                // caught here.
                result = WSManager.getInstance().getDealInfo(getCurrentDeal(), ctx);
            }catch(JSONException jse){
                result = jse.getMessage();
            }catch(NetworkException ne){
                result = ne.getMessage();
            } catch (GrpApiException e) {
                result = e.er.getMessage();
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if(dialog != null) dialog.amaga();
            }catch(Exception eio){
                eio.printStackTrace();
            }
            // Makes sure DealsList has an entry for this product and copies the purchase status
            // onto that entry, which may be an older object than dealToUpdate.
            if (result instanceof Deal) {
                Deal dealToUpdate = (Deal) result;

                if (DealsList.getInstance().getDeals().get(dealToUpdate.getProductId()) == null) {
                    DealsList.getInstance().getDeals().put(dealToUpdate.getProductId(), dealToUpdate);
                }
                DealsList.getInstance().getDeals().get(dealToUpdate.getProductId()).setPurchasable(dealToUpdate.isPurchasable());
                DealsList.getInstance().getDeals().get(dealToUpdate.getProductId()).setNoPurchasableCode(dealToUpdate.getNoPurchasableCode());
                DealsList.getInstance().getDeals().get(dealToUpdate.getProductId()).setNoPurchasableMessage(dealToUpdate.getNoPurchasableMessage());
                Log.d("grp", "purchasable: " + dealToUpdate.isPurchasable() );
                try {
                    AppsFlyerLib.sendTrackingWithEvent(getActivity(), "Deal", dealToUpdate.getTitle());
                } catch (Exception eio) {
                }
                // The fetched deal takes over fields only the current deal has: order, dates, the
                // detail-level flag, multi-product flag, locations, insurance and store ids. A
                // missing store id falls back to the current store.
                dealToUpdate.setOrderSort(getCurrentDeal().getOrderSort());
                dealToUpdate.setEndDate(getCurrentDeal().getEndDate());
                dealToUpdate.setStartDate(getCurrentDeal().getStartDate());
                String storeId = getCurrentDeal().getStore_id();
                if (storeId == null){
                    storeId = AppConfig.getInstance().getCurrentStore(ctx).getStoreId();
                }
                dealToUpdate.setStore_id(storeId);
                dealToUpdate.setNivellDetall(DealsList.STATUSFULL);
                getCurrentDeal().setNivellDetall(DealsList.STATUSFULL);
                dealToUpdate.setIsMultiproduct(getCurrentDeal().getIsMultiproduct());
                dealToUpdate.setGeoLocations(getCurrentDeal().getGeoLocations());

                if(dealToUpdate.getTitleDescription() == null || dealToUpdate.getTitleDescription().equalsIgnoreCase("")){
                    dealToUpdate.setTitleDescription(getCurrentDeal().getTitleDescription());
                }
                dealToUpdate.setInsuranceId(getCurrentDeal().getInsuranceId());
                dealToUpdate.setOriginalStoreId(getCurrentDeal().getOriginalStoreId());
                dealToUpdate.setStringStartDate(getCurrentDeal().getStringStartDate());
                
                // A current deal with several children and a parent passes the parent on. With
                // exactly one child it writes the fetched product id into the parent.
                if (getCurrentDeal().getChildProducts().size() > 1 && getCurrentDeal().getParent()!= null){
                    dealToUpdate.setParent(getCurrentDeal().getParent());
                    dealToUpdate.getParent().setOriginalStoreId(currentDeal.getOriginalStoreId());
                }else{
                    if (getCurrentDeal().getChildProducts().size()== 1 && getCurrentDeal().getParent()!= null){
                        dealToUpdate.getParent().setProductId(dealToUpdate.getProductId());
                    }
                }
                // With exactly one child, product id and shipping fields come from that child.
                if (dealToUpdate.getChildProducts()!= null && dealToUpdate.getChildProducts().size() == 1){
                    dealToUpdate.setProductId(dealToUpdate.getChildProducts().get(0).getProductId());
                    dealToUpdate.setUsesShipping(dealToUpdate.getChildProducts().get(0).getUsesShipping());
                    dealToUpdate.setShippingStore(dealToUpdate.getChildProducts().get(0).getShippingStore());
                    dealToUpdate.setShippingStoreInfo(dealToUpdate.getChildProducts().get(0).getShippingStoreInfo());
                }
                // Only the page the pager shows swaps in the fetched deal. Other pages keep their
                // earlier deal, already marked STATUSFULL above, and the redraw below uses it.
                if (position == getDealActivity().vPager.getCurrentItem()) {
                    setCurrentDeal(dealToUpdate);
                }
                configSubfamily(dealToUpdate);
                // Both returns skip setting AppConfig.IneedUpdate at the end.
                if (esmultiproducto){
                    try {
                        configuraChilds();
                        return;
                    }catch(Exception eio){
                        eio.printStackTrace();
                        return;
                    }
                }else {
                    // Shows the buy bar and runs the activity's onclick before the page is
                    // rebuilt.
                    getDealActivity().layoutcomprar.setVisibility(View.VISIBLE);
                    getDealActivity().onclick();
                    try {
                        configurarVista();
                    } catch (Exception Eio) {

                    }
                }
            } else {
                // Errors reach only the visible page, which hides the buy bar. A null result shows
                // the network error text, and an empty message shows nothing.
                if (position == getDealActivity().vPager.getCurrentItem()) {
                    getDealActivity().layoutcomprar.setVisibility(View.GONE);
                    if (result == null){
                        AppConfig.getInstance().showError(ctx,ctx.getResources().getString(R.string.error_networkerror));
                    }else{
                        if (!result.toString().equalsIgnoreCase("")){
                            AppConfig.getInstance().showError(ctx,result.toString());

                        }
                    }

                }
            }
            // Runs after every failure and after a single-product success.
            AppConfig.IneedUpdate = true;
        }
    }
}
