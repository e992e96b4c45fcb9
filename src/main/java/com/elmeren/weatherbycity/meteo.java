/*
 * Shows current weather and a four-day forecast for a place the user types, or for the device's
 * last known position, plus two rotating ad banners. A search builds a query URL, downloadlink
 * fetches it line by line and pulls attribute values into the shared fields, and recharger then
 * downloads five icons and copies every field into the views. A location search reverse-geocodes
 * the fix and, when the coordinate query returns nothing, retries with city, then sub-admin area,
 * then admin area, each with the country. A background Looper thread runs a Handler that reloads
 * each ad network and flips between the banners, with onPause/onResume/onDestroy managing its
 * queued messages; the weather loads run on that thread too.
 */
package com.elmeren.weatherbycity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.Mode;
import com.mobfox.sdk.RequestException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class meteo extends Activity implements WeatherConstants, BannerListener, MobclixAdViewListener
{
    // debug
    private static final String TAG = "meteo";

    Geocoder geocoder;

    // save prefs
    SharedPreferences preference;
    /**
     * Editor reused for every write to the default preferences; each caller takes a fresh one with
     * preference.edit() and commits at once.
     */
    SharedPreferences.Editor editor;

    private EditText edit_recherche;
    private Button bt_recherche;
    private Button bt_findme;
    private ImageView image_actu;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private ImageView image4;

    private TextView tv_ville;
    private TextView tv_date;
    private TextView tv_jour1;
    private TextView tv_jour2;
    private TextView tv_jour3;
    private TextView tv_jour4;
    private TextView tv_condition_actu;
    private TextView tv_condition1;
    private TextView tv_condition2;
    private TextView tv_condition3;
    private TextView tv_condition4;
    private TextView tv_temp_actu;
    private TextView tv_temp1;
    private TextView tv_temp2;
    private TextView tv_temp3;
    private TextView tv_temp4;
    private TextView tv_humide;
    private TextView tv_vent;


    // c'est dans ce layout qu'on va mettre toutes les données retrouvées
    LinearLayout data_layout;

    // les viewfliper contiennent nos pub de banières
    private ViewFlipper viewFlipper;
    /**
     * Child 0 of viewFlipper, because it is added first in onCreate.
     */
    private MobFoxView mobfoxView;

    MobclixMMABannerXLAdView mobclixView;    // mobclix toujours en second

    /**
     * Set once the first banner from that network has loaded; it decides both the retry delay (5 s
     * before, 60 s after) and whether the flipper may switch to that banner.
     */
    private boolean mobfox;
    private boolean mobclix;

    // pour setmessage des pubs
    private Looper refreshLooper;
    /**
     * Created on refreshThread, so handleMessage runs off the UI thread; onCreate waits until that
     * thread has made it, and it is null again after onDestroy, which is why callers check it.
     */
    private volatile Handler refreshHandler;
    /**
     * True only until the first onResume, which then schedules just the rotation message because
     * the ad views already start loading from onCreate and the ad callbacks.
     */
    private boolean start;

    // préférence ville pour l'affichage
    private String ville = "";
    private String date = "";
    private String[] jour = new String[4];
    /**
     * Index 0 holds the current condition and 1 to 4 the forecast days, filled in the order the
     * tags appear; jour, low and high hold only the four forecast days.
     */
    private String[] condition = new String[5];
    /**
     * Temperatures are kept as the raw text of the response; recharger appends °C or °F depending
     * on unit.
     */
    private String[] low = new String[4];
    private String[] high = new String[4];
    private String temp_actu_F = "";
    private String temp_actu_C = "";
    private String humide = "";
    private String vent = "";
    private String country = "";
    private String unit = "";

    // tableau contenant les chemins absolus des images
    private String[] icon_path = new String[5];

    // bitmaps des cartes meteo
    private Bitmap[] icon = new Bitmap[5];


    // adresse de la page xml
    private String theurl = "";

    // var buffer temporaire pour l'image
    private Bitmap bmImg;
    /**
     * Holds the raw text on load but the trimmed, accent-stripped, plus-joined form after a manual
     * search, and that form is what gets saved under "last_search".
     */
    private String last_search = "";
    /**
     * 0 after a successful parse; set to 1 when the response reports a problem, cannot be read or the
     * final search stage finds nothing, and recharger fills nothing unless it is 0.
     */
    private int problem = 0;
    /**
     * 1 means a coordinate query; downloadlink moves it to 2, 3 and 4 as it falls back through the
     * geocoded place names, and only mode 0 saves the search text.
     */
    private int mode = 0;	// 0 = entre en manuel mode1=entre en auto

    // latitude et longitude
    private double lat=0;
    private double lon=0;
    /**
     * Coordinates in millionths of a degree, as required by the coordinate form of the query URL
     * built in rechercher_position.
     */
    private int lat_e6=0;
    private int lon_e6=0;
    private String ville_localise="";
    private String pays_localise="";
    private String region_localise="";
    private String departement_localise="";
    boolean gps_enabled=false;
    boolean network_enabled=false;

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the layout, starts the ad-refresh thread, builds both banner views in the
        // flipper, and wires the search buttons; the flipper and the data area stay hidden until
        // an ad or a result arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        start=true;
        mobfox=false;
        mobclix=false;

        //lance le timer de 30 secondes pour changer la pub
        //lance les timeurs pour les pubs
        // a 5 secondes , et 60 secondes si une pub
        // a été téléchargée avec succes.

        Thread refreshThread = new Thread() {
            public void run() {
                // prepare must run before Looper.myLooper() and the Handler are created on this
                // thread, and loop() blocks until onDestroy quits the looper.
                Looper.prepare();

                refreshLooper = Looper.myLooper();

                refreshHandler = new Handler(refreshLooper) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // recharge la pub mobfox
                            case REFRESH_MOBFOX: {
                                // REFRESH_MOBFOX reloads the first banner; its success or failure
                                // callback posts the next one with a 5 s or 60 s delay.
                                mobfoxView.loadNextAd();

                                break;
                            }
                            // recharge la pub mobclix
                            case REFRESH_MOBCLIX: {
                                mobclixView.getAd();

                                break;
                            }

                            // alterne la pub affichée
                            case REFRESH_VIEWFLIPPER: {
                                // Switches to the other banner only when that network has loaded
                                // at least once, so an empty banner is never shown; the change is
                                // posted to the UI thread because this handler runs on the
                                // background looper.
                                switch (viewFlipper.getDisplayedChild()) {
                                    case 0:
                                        if (mobclix) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    viewFlipper.setDisplayedChild(1);

                                                }
                                            });
                                        }
                                        break;
                                    case 1:
                                        if (mobfox) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    viewFlipper.setDisplayedChild(0);

                                                }
                                            });
                                        }
                                        break;
                                }

                                // Rotation reschedules itself every 30 s, whether or not a switch
                                // happened, until onPause removes it.
                                refreshHandler.sendEmptyMessageDelayed(REFRESH_VIEWFLIPPER,
                                        REFRESH_VIEWFLIPPER_INTERVAL);
                                break;
                            }
                        }
                    }
                };

                Looper.loop();
            }
        };

        refreshThread.start();
        // onResume schedules the ad timers only once the handler exists
        while (refreshHandler == null) Thread.yield();


        // création de la pub view
        boolean PORTRAIT = true;
        boolean animation = true;
        mobfoxView = new MobFoxView(this, MOBFOX_PUBLISHER_ID, Mode.LIVE, PORTRAIT, animation);
        mobfoxView.setBannerListener(this);


        mobclixView = new MobclixMMABannerXLAdView(this);
        mobclixView.addMobclixAdViewListener(this);
        mobclixView.getAd();


        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // ajout de la pub au viewflipper de pub
        viewFlipper.addView(mobfoxView);
        viewFlipper.addView(mobclixView);




        // animation du viewflipper

        if (animation)
        {
            // Incoming view slides up from one parent height below (Y from 1.0 to 0.0) and the
            // outgoing one slides up out of view (Y from 0.0 to -1.0), each over 1000 ms.
            Animation slideUpInAnim = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f
            );

            slideUpInAnim.setDuration(1000);

            Animation slideUpOutAnim = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f
            );

            slideUpOutAnim.setDuration(1000);

            viewFlipper.setInAnimation(slideUpInAnim);
            viewFlipper.setOutAnimation(slideUpOutAnim);
            viewFlipper.setAnimateFirstView(true);
        }

        viewFlipper.setDisplayedChild(0);
        // Stays hidden until bannerLoadSucceeded or onSuccessfulLoad makes it visible.
        viewFlipper.setVisibility(View.GONE);


        data_layout = (LinearLayout) findViewById(R.id.data_layout);
        data_layout.setVisibility(View.GONE);


        edit_recherche = (EditText) findViewById(R.id.edit_recherche);


        bt_recherche = (Button) findViewById(R.id.bt_recherche);
        bt_recherche.setOnClickListener(rechercher);
        bt_findme = (Button) findViewById(R.id.bt_findme);
        bt_findme.setOnClickListener(rechercher_position);

        image_actu =(ImageView) findViewById(R.id.image_actu) ;
        image1=(ImageView) findViewById(R.id.image1) ;
        image2=(ImageView) findViewById(R.id.image2) ;
        image3=(ImageView) findViewById(R.id.image3) ;
        image4=(ImageView) findViewById(R.id.image4) ;

        tv_ville=(TextView) findViewById(R.id.tv_ville) ;
        tv_date=(TextView) findViewById(R.id.tv_date) ;
        tv_jour1=(TextView) findViewById(R.id.tv_jour1) ;
        tv_jour2=(TextView) findViewById(R.id.tv_jour2) ;
        tv_jour3=(TextView) findViewById(R.id.tv_jour3) ;
        tv_jour4=(TextView) findViewById(R.id.tv_jour4) ;
        tv_condition_actu=(TextView) findViewById(R.id.tv_condition_actu) ;
        tv_condition1=(TextView) findViewById(R.id.tv_condition1) ;
        tv_condition2=(TextView) findViewById(R.id.tv_condition2) ;
        tv_condition3=(TextView) findViewById(R.id.tv_condition3) ;
        tv_condition4=(TextView) findViewById(R.id.tv_condition4) ;
        tv_temp_actu=(TextView) findViewById(R.id.tv_temp_actu) ;
        tv_temp1=(TextView) findViewById(R.id.tv_temp1) ;
        tv_temp2=(TextView) findViewById(R.id.tv_temp2) ;
        tv_temp3=(TextView) findViewById(R.id.tv_temp3) ;
        tv_temp4=(TextView) findViewById(R.id.tv_temp4) ;
        tv_humide=(TextView) findViewById(R.id.tv_humide) ;
        tv_vent=(TextView) findViewById(R.id.tv_vent) ;



    }

    /**
     * Reschedules the messages onPause removed and reloads the saved search: after the first
     * resume, each network gets a 5 s retry if it has never loaded and 60 s if it has, and
     * rotation restarts at 30 s in every case.
     */
    @Override
    public void onResume()
    {
        super.onResume();


        Log.d(TAG,"onResume()");

        if (refreshHandler != null )
        {

            // Pending messages are cleared before new ones are posted so a resume never leaves two
            // copies of the same timer in the queue.
            refreshHandler.removeMessages(REFRESH_VIEWFLIPPER);
            if (!start)
            {
                if (!mobfox)
                {
                    refreshHandler.removeMessages(REFRESH_MOBFOX);
                    refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBFOX, REFRESH_FAST);
                }
                else
                {
                    refreshHandler.removeMessages(REFRESH_MOBFOX);
                    refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBFOX, REFRESH_NORMAL);
                }

                if (!mobclix)
                {
                   refreshHandler.removeMessages(REFRESH_MOBCLIX);
                   refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBCLIX, REFRESH_FAST);
                }
                else
                {
                   refreshHandler.removeMessages(REFRESH_MOBCLIX);
                   refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBCLIX, REFRESH_NORMAL);
                }
            }
            refreshHandler.sendEmptyMessageDelayed(REFRESH_VIEWFLIPPER, REFRESH_VIEWFLIPPER_INTERVAL);
            start = false;
        }



        //charge les préférences enregistrers (dernier search)
        //et 									variable de langage
        preference = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "Paris" when nothing has been saved yet.
        last_search = preference.getString("last_search", "Paris");

        //recupère le nom de l'emplacement local Country pour la langue
        Locale myPhoneLocale = Locale.getDefault();
        Log.d(TAG,"Country="+myPhoneLocale.getCountry());
        Log.d(TAG,"locale="+myPhoneLocale.getLanguage());
        country = myPhoneLocale.getCountry();


        // adresse xml de google weather services
        theurl = WEATHER_HOST+"/ig/api?weather="+last_search+"&hl="+country;

        // si connection, passe en recherche manuelle
        if (isonline()&&!theurl.equals(""))
        {
            mode=0;
            recharger(theurl);
        }

        // mets le dernier texte recherché dans la barre
        edit_recherche.setText(last_search);

    }

    private void affiche_popup(Context c)
    {
        Log.d(TAG+" popup","affiche_popup()");
        // creation du popup des infos

        // taille de l'editbox de recherche
        Log.d(TAG+" popup","edit_recherche largeur:"+edit_recherche.getWidth());
        int centre_edit_recherche=(edit_recherche.getWidth()/2) - 20;

        // récupère la taille de l'écran
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int largeur_ecran = metrics.widthPixels;

        Log.d(TAG+" popup","largeur_ecran:"+largeur_ecran);

        // recuperère le layout
        View v = getLayoutInflater().inflate(R.layout.popupbox, null, false);
        // recupère l'image de la flèche
        ImageView arrow_up=(ImageView)v.findViewById(R.id.arrow_up);


        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(arrow_up.getLayoutParams());
        marginParams.setMargins(centre_edit_recherche,0,0,0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
        arrow_up.setLayoutParams(layoutParams);
        arrow_up.setVisibility(View.VISIBLE);

        Log.d(TAG+" popup","v:"+v);
        PopupWindow Popup = new PopupWindow(v, 250, 200);
        Popup.setOutsideTouchable(false);

        Log.d(TAG+" popup","1");
        Popup.showAtLocation((View)findViewById(R.id.main_layout), Gravity.NO_GRAVITY, 20 ,100);
        Log.d(TAG+" popup","2");

    }

    // si appuis sur recherche
    View.OnClickListener rechercher = new View.OnClickListener(){


        // Normalises the typed text into a query term, then fetches and shows the weather if a
        // network is available; empty text does nothing.
        public void onClick(View v){

            Log.d(TAG,"rechercher");
            mode=0;

            last_search= edit_recherche.getText().toString();

            if ( last_search.compareTo("") != 0 )
            {

                //charge la valeur de la dernière recherche
                //et en fait une url du google weather
                //attention aux espaces et urls malformées

                last_search=last_search.trim();
                // Spaces become "+" after trimming, so "  New York " is sent as "New+York".
                last_search=last_search.replace(" ","+");
                // remplace les accents
                last_search=last_search.replace("À","a");
                // Each accented Latin letter is mapped to its plain lowercase letter; unlisted
                // characters pass through unchanged, and uppercase accented letters also become
                // lowercase, so "Évry" becomes "evry".
                last_search=last_search.replace("Á","a");
                last_search=last_search.replace("Â","a");
                last_search=last_search.replace("Ã","a");
                last_search=last_search.replace("Ä","a");
                last_search=last_search.replace("Å","a");
                last_search=last_search.replace("à","a");
                last_search=last_search.replace("á","a");
                last_search=last_search.replace("â","a");
                last_search=last_search.replace("ã","a");
                last_search=last_search.replace("ä","a");
                last_search=last_search.replace("å","a");
                last_search=last_search.replace("Ò","o");
                last_search=last_search.replace("Ó","o");
                last_search=last_search.replace("Ô","o");
                last_search=last_search.replace("Õ","o");
                last_search=last_search.replace("Ö","o");
                last_search=last_search.replace("Ø","o");
                last_search=last_search.replace("ò","o");
                last_search=last_search.replace("ó","o");
                last_search=last_search.replace("ô","o");
                last_search=last_search.replace("õ","o");
                last_search=last_search.replace("ö","o");
                last_search=last_search.replace("ø","o");
                last_search=last_search.replace("È","e");
                last_search=last_search.replace("É","e");
                last_search=last_search.replace("Ê","e");
                last_search=last_search.replace("Ë","e");
                last_search=last_search.replace("è","e");
                last_search=last_search.replace("é","e");
                last_search=last_search.replace("ê","e");
                last_search=last_search.replace("ë","e");
                last_search=last_search.replace("Ì","i");
                last_search=last_search.replace("Í","i");
                last_search=last_search.replace("Î","i");
                last_search=last_search.replace("Ï","i");
                last_search=last_search.replace("ì","i");
                last_search=last_search.replace("í","i");
                last_search=last_search.replace("î","i");
                last_search=last_search.replace("ï","i");
                last_search=last_search.replace("Ù","u");
                last_search=last_search.replace("Ú","u");
                last_search=last_search.replace("Û","u");
                last_search=last_search.replace("Ü","u");
                last_search=last_search.replace("ù","u");
                last_search=last_search.replace("ú","u");
                last_search=last_search.replace("û","u");
                last_search=last_search.replace("ü","u");
                last_search=last_search.replace("ÿ","y");
                last_search=last_search.replace("Ñ","n");
                last_search=last_search.replace("ñ","n");
                last_search=last_search.replace("Ç","c");
                last_search=last_search.replace("ç","c");

                // message de notication de chargement
                Toast.makeText(meteo.this, R.string.loading_message, Toast.LENGTH_LONG).show();


                // plus besoin de clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the result area is not covered.
                imm.hideSoftInputFromWindow( edit_recherche.getWindowToken(), 0);

                // recupère le lien en fonction de la recherche et de la langue
                theurl=WEATHER_HOST+"/ig/api?weather="+last_search+"&hl="+country;

                if (isonline()){
                    recharger(theurl);
                }

            }
        }
    };




    // si appuis sur findme
    View.OnClickListener rechercher_position = new View.OnClickListener(){

        // Uses the device's last known position: trouve_position refreshes and saves it, and the
        // coordinates used are then read back from preferences, so a previously saved fix is used
        // when no new fix is found.
        public void onClick(View v){

            Log.d(TAG,"rechercher_position avec lat et lon");
            mode=1;

            // récupère la lat et la lon
            trouve_position();



            // Values are stored as strings, so they are parsed back; "0.0" is the default when
            // nothing was ever saved.
            lat=Double.parseDouble(preference.getString("lat","0.0"));
            lon=Double.parseDouble(preference.getString("lon","0.0"));
            Log.d(TAG,"lat des prefs:"+lat);
            Log.d(TAG,"lon des prefs:"+lon);


            // A query is built only when both coordinates are non-zero; any position with an exact
            // zero in either coordinate is treated as no position.
            if (lat!=0 && lon!=0){
                converti_en_e6();
                // recupère le lien en fonction de la recherche et de la langue
                theurl=WEATHER_HOST+"/ig/api?weather=,,,"+lat_e6+","+lon_e6+"&hl="+country;

                if (isonline()&&theurl!="")
                // recharge la url
                {recharger(theurl);}

            }else{
                Toast.makeText(meteo.this, R.string.noautofound_message, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Scales degrees to integer millionths, with the cast truncating toward zero: lat 45.5 gives
     * 45500000 and lon -2.25 gives -2250000.
     */
    public void converti_en_e6()
    {
        // converti la lat et lon en e6
        lat_e6= (int) ( lat * 1E6);
        lon_e6 = (int) ( lon * 1E6);
        Log.d(TAG,"lat_e6:"+lat_e6);
        Log.d(TAG,"lon_e6:"+lon_e6);

    }

    /**
     * Takes the newer of the last GPS and network fixes, saves it to preferences and geocodes it;
     * it never asks for a fresh fix.
     */
    public void trouve_position()
    {
        // recupere notre position par gsp et network
        // check si gps connectable
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try
        {
            // Each provider check is wrapped on its own so a failure on one does not skip the
            // other.
            gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex){}
        try
        {
            network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex){}

        // se fixe à la dernière position connue

        // choppe par geoloc
        Location gps_loc=null,net_loc=null,trouve_loc=null;

        Log.d(TAG,"loc1");
        gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Log.d(TAG,"gps LastKnownLocation:"+gps_loc);
        net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The network fix is the default choice, the GPS fix when there is no network fix; a GPS
        // fix replaces a network fix only when it is newer.
        trouve_loc=(net_loc!=null)?net_loc:gps_loc;
        Log.d(TAG,"net_loc LastKnownLocation:"+net_loc);

        // si les 2 existents, on prend la plus récente
        if (gps_loc!=null && net_loc!=null)
        {
            // temps à partir de 1970 en mili seconde
            if (gps_loc.getTime()>net_loc.getTime())
            {
                trouve_loc=gps_loc;
                Log.d(TAG,"derniere position est gps:"+trouve_loc);
            }else{
                trouve_loc=net_loc;
                Log.d(TAG,"derniere position est network:"+trouve_loc);
            }
        }

        // si aucune position trouvée, met zero
        if (trouve_loc==null)
        {
            lat=0;
            lon=0;
        }else{
            lat=trouve_loc.getLatitude();
            lon=trouve_loc.getLongitude();

            // sauve la pos
            // charge les préférences enregistrers
            editor = preference.edit();
            // Stored as strings with "" + value, which is the form rechercher_position parses
            // back.
            editor.putString("lat", ""+lat);
            editor.putString("lon",""+ lon);
            editor.commit();

            Log.d(TAG,"lat:"+lat);
            Log.d(TAG,"lon:"+lon);

            // recupère le nom de la ville simplifié
            getAddress(lat, lon);

        }
    }



    /**
     * Fills the locality, sub-admin area, admin area and country fields from the first geocoder
     * match; those fields feed the fallback queries in downloadlink, and they keep their old
     * values if no match is found.
     */
    public void getAddress(double lat, double lng) {

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try
        {
            // Asks for at most one result; the geocoder can throw IOException when its service is
            // unavailable, which is reported in a short toast.
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            // aucune adresse trouvée pour cette position
            if (addresses == null || addresses.isEmpty())
            {
                return;
            }
            Address obj = addresses.get(0);
            String add;
            // The composed add string is used only for the log line below.
            add = obj.getAddressLine(0); // get the full address
            pays_localise=obj.getCountryName();
            add = add +"\n" + obj.getCountryCode();
            region_localise=obj.getAdminArea();
            add = add +"\n" + obj.getPostalCode();
            departement_localise=obj.getSubAdminArea();
            ville_localise=obj.getLocality();
            add = add +"\n" + obj.getThoroughfare();

            Log.v("IGA", "Address" + add);

            Log.v(TAG,"pays_localise:"+pays_localise);
            Log.v(TAG,"ville_localise:"+ville_localise);

        }
        catch (IOException e)
        {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fetches and parses the URL on the refresh thread, then, only if no problem was flagged, saves
     * a manual search, downloads the five icons and fills every view on the UI thread.
     */
    void recharger(final String u)
    {
        // charge les données
        Log.d(TAG,"recharger: "+u);
        // The network is never read on the UI thread: loads run one after another on the refresh
        // thread, whose looper also lets downloadlink show its toasts.
        refreshHandler.post(new Runnable() {
            public void run() {
                // charge le lien
                downloadlink(u);

                // problem is set by downloadlink, including by its fallback calls, so this check reflects
                // the last query made.
                if (problem==0)
                {
                    // charge les préférences enregistrers
                    if (mode==0)
                    {
                        editor = preference.edit();
                        editor.putString("last_search", last_search);
                        editor.commit();
                    }

                    // telecharge les images meteo

                    for (int t=0;t<5;t++)
                    {
                        // Icons are downloaded one after another; each result is read from bmImg right
                        // after the call returns.
                        downloadpic(icon_path[t]);
                        icon[t]=bmImg;
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // rend vissible la page avec les données
                            data_layout.setVisibility(View.VISIBLE);

                            // remplit les cases
                            tv_ville.setText(ville);
                            tv_date.setText(date);
                            tv_jour1.setText(jour[0]);
                            tv_jour2.setText(jour[1]);
                            tv_jour3.setText(jour[2]);
                            tv_jour4.setText(jour[3]);
                            tv_condition_actu.setText(condition[0]);
                            tv_condition1.setText(condition[1]);
                            tv_condition2.setText(condition[2]);
                            tv_condition3.setText(condition[3]);
                            tv_condition4.setText(condition[4]);
                            image_actu.setImageBitmap(icon[0]);
                            image1.setImageBitmap(icon[1]);
                            image2.setImageBitmap(icon[2]);
                            image3.setImageBitmap(icon[3]);
                            image4.setImageBitmap(icon[4]);
                            // The response's unit_system picks the temperature to show: "SI" shows the Celsius
                            // values, any other value the Fahrenheit ones; forecast highs and lows are shown as
                            // received with the chosen suffix.
                            if (unit.equals("SI"))
                            {
                                tv_temp_actu.setText(temp_actu_C+"°C");
                                tv_temp1.setText(low[0]+"°C / "+high[0]+"°C");
                                tv_temp2.setText(low[1]+"°C / "+high[1]+"°C");
                                tv_temp3.setText(low[2]+"°C / "+high[2]+"°C");
                                tv_temp4.setText(low[3]+"°C / "+high[3]+"°C");
                            }
                            else
                            {
                                tv_temp_actu.setText(temp_actu_F+"°F");
                                tv_temp1.setText(low[0]+"°F / "+high[0]+"°F");
                                tv_temp2.setText(low[1]+"°F / "+high[1]+"°F");
                                tv_temp3.setText(low[2]+"°F / "+high[2]+"°F");
                                tv_temp4.setText(low[3]+"°F / "+high[3]+"°F");
                            }
                            tv_humide.setText(humide);
                            tv_vent.setText(vent);


                        }
                    });
                }
            }
        });
    }


    /**
     * Reads the response as ISO-8859-1 text and scans each line by splitting it on ">", so every
     * piece is one tag without its closing bracket; a line with more than 10 pieces is parsed, and
     * any shorter line drives the fallback chain by mode.
     */
    void downloadlink(String fileUrl) {
        // charge et analyse les données xml de l'url

        Log.d(TAG,"downloadlink debut url: "+fileUrl);
        URL url;
        int i,h,l,z,j,c;
        String [] xml_splitt;

        // page principale (xml) que google weather charge

        try
        {
            url = new URL(fileUrl);


            BufferedReader rd = new BufferedReader(new InputStreamReader(url.openStream(),"iso-8859-1"));

            String line;
            String[] data_split;
            // Counters index the arrays: c for conditions, l and h for lows and highs, i for
            // icons, j for days, each advancing once per matching tag in document order.
            problem=0;
            i=0;
            h=0;
            l=0;
            j=0;
            c=0;

            while ((line = rd.readLine()) != null)
            {
                xml_splitt=line.split(">");
                Log.d(TAG,"xml_splitt.length:"+xml_splitt.length);
                // une ville est trouvée si + de 10 parties dans le xml
                if (xml_splitt.length>10)
                {
                    for (z=0;z<xml_splitt.length;z++)
                    {
                        if (xml_splitt[z].contains("temp_f"))
                        {
                            // A piece such as <temp_c data="12"/ splits on the attribute prefix
                            // into "<" and 12"/, and the second split on the quote keeps 12; every
                            // field below is read the same way.
                            temp_actu_F=xml_splitt[z].split("temp_f data=\"")[1].split("\"")[0];
                            Log.d(TAG,"temp_actu_F= "+temp_actu_F);
                        }
                        if (xml_splitt[z].contains("temp_c"))
                        {
                            temp_actu_C=xml_splitt[z].split("temp_c data=\"")[1].split("\"")[0];
                            Log.d(TAG,"temp_actu_C= "+temp_actu_C);
                        }
                        if (xml_splitt[z].contains("humidity data"))
                        {
                            humide=xml_splitt[z].split("humidity data=\"")[1].split("\"")[0];
                            Log.d(TAG,"humide= "+humide);
                        }
                        if (xml_splitt[z].contains("wind_condition data"))
                        {
                            vent=xml_splitt[z].split("wind_condition data=\"")[1].split("\"")[0];
                            Log.d(TAG,"vent= "+vent);
                        }
                        if (xml_splitt[z].contains("city data"))
                        {
                            ville=xml_splitt[z].split("city data=\"")[1].split("\"")[0];
                            Log.d(TAG,"ville= "+ville);
                        }
                        if (xml_splitt[z].contains("forecast_date"))
                        {
                            date=xml_splitt[z].split("forecast_date data=\"")[1].split("\"")[0];
                            Log.d(TAG,"date= "+date);
                        }
                        // The leading "<" makes this match only the condition tag, not
                        // wind_condition, which also contains "condition data".
                        if (xml_splitt[z].contains("<condition data"))
                        {
                            data_split=xml_splitt[z].split("condition data=\"")[1].split("\"");
                            condition[c]=data_split[0];
                            Log.d(TAG,"condition["+c+"]= "+condition[c]);
                            c++;
                        }
                        if (xml_splitt[z].contains("low data"))
                        {
                            data_split=xml_splitt[z].split("low data=\"")[1].split("\"");
                            low[l]=data_split[0];
                            Log.d(TAG,"low["+l+"]= "+low[l]);

                            l++;
                        }
                        if (xml_splitt[z].contains("high data"))
                        {
                            data_split=xml_splitt[z].split("high data=\"")[1].split("\"");
                            high[h]=data_split[0];
                            Log.d(TAG,"high["+h+"]= "+high[h]);

                            h++;
                        }
                        if (xml_splitt[z].contains("icon data"))
                        {
                            data_split=xml_splitt[z].split("icon data=\"")[1].split("\"");
                            // The icon attribute is a path, so the host is prepended to make a
                            // full URL for downloadpic.
                            icon_path[i]=WEATHER_HOST+data_split[0];

                            Log.d(TAG,"icon_path["+i+"]= "+icon_path[i]);

                            i++;
                        }
                        if (xml_splitt[z].contains("day_of_week"))
                        {
                            data_split=xml_splitt[z].split("day_of_week data=\"")[1].split("\"");
                            jour[j]=data_split[0];
                            Log.d(TAG,"jour["+j+"]= "+jour[j]);
                            j++;
                        }
                        if(xml_splitt[z].contains("problem_cause data"))
                        {
                            problem=1;
                            Log.d(TAG,"problem !!!");
                            // A problem_cause tag flags the result as failed but does not stop the
                            // scan of the remaining pieces.
                            Toast.makeText(meteo.this, R.string.notfound_message, Toast.LENGTH_LONG).show();
                        }
                        if (xml_splitt[z].contains("unit_system"))
                        {
                            unit=xml_splitt[z].split("unit_system data=\"")[1].split("\"")[0];
                            Log.d(TAG,"unit= "+unit);
                        }
                    }
                }
                else{
                    // si rien trouvé
                    switch(mode)
                    {
                        case 0:
                            Log.d(TAG,"rien trouvé  pour recherche manuelle");
                            Toast.makeText(meteo.this, R.string.notfound_message, Toast.LENGTH_LONG).show();
                            problem=1;
                            break;

                        case 1:
                            Log.d(TAG,"rien trouvé  pour recherche latitude longitude, passage en mode 2 (ville,pays)");
                            mode=2;
                            // Mode 2 queries locality and country, for example "Lyon,France", URL-encoded.
                            theurl=WEATHER_HOST+"/ig/api?weather="+URLEncoder.encode(ville_localise+","+pays_localise,"UTF-8")+"&hl="+country;
                            downloadlink(theurl);
                            break;

                        case 2:
                            Log.d(TAG,"rien trouvé  pour recherche (ville,pays), passage en mode 3 (departement,pays)");
                            mode=3;
                            theurl=WEATHER_HOST+"/ig/api?weather="+URLEncoder.encode(departement_localise+","+pays_localise,"UTF-8")+"&hl="+country;
                            downloadlink(theurl);
                            break;

                        case 3:
                            Log.d(TAG,"rien trouvé  pour recherche (departement,pays), passage en mode 4 (region,pays)");
                            mode=4;

                            theurl=WEATHER_HOST+"/ig/api?weather="+URLEncoder.encode(region_localise+","+pays_localise,"UTF-8")+"&hl="+country;
                            downloadlink(theurl);
                            break;

                        case 4:
                            Log.d(TAG,"rien trouvé  pour recherche (region,pays)...dommage");
                            // Last stage: every place name has been tried, so the search is
                            // reported as failed.
                            Toast.makeText(meteo.this, R.string.noautofound_message, Toast.LENGTH_LONG).show();
                            problem=1;
                            break;
                    }
                }

            }
            rd.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
            problem=1;
        }

    }

    void imagethread()
    {

        new Thread(new Runnable() {

            public void run() {

                Log.d(TAG,"debut imagethread");


                for (int t=0;t<5;t++)
                {

                    downloadpic(icon_path[t]);
                    icon[t]=bmImg;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }


            }
        }).start();	// Thread end
    }

    /**
     * Downloads one image into bmImg; if the request or decode fails, bmImg keeps the bitmap from
     * the previous call.
     */
    void downloadpic(String picUrl)
    {
        // telecharge une image

        HttpGet httpRequest = new HttpGet(picUrl);
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            // Buffers the whole body before decoding so the decoder reads from memory rather than
            // the open connection.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            InputStream instream = bufHttpEntity.getContent();

            bmImg = BitmapFactory.decodeStream(instream);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpclient.getConnectionManager().shutdown();

    }

    /**
     * Returns true only for a connected network that is not roaming; only the no-network case
     * shows a toast.
     */
    public boolean isonline(){
        // retourne true si connection

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnected())
        {
            Log.d(TAG,"isOnline_activity()=false");
            Toast.makeText(this, "Pas de connection internet, activez le Wifi ou la 3G !", Toast.LENGTH_LONG).show();
            return false;
        }

        if (activeInfo.isRoaming()) {
            Log.d(TAG,"isOnline_activity()=false because roaming");
            return false;
        }

        Log.d(TAG,"isOnline_activity()=true");
        return true;

    }


    // from baner adview interface for mobfox
    public void bannerLoadSucceeded()
    {
        // Marks the first network as loaded, shows the flipper that onCreate hid, and schedules
        // the next reload 60 s later.
        mobfox=true;

        mobfoxView.pause();


        viewFlipper.setVisibility(View.VISIBLE);


        if (refreshHandler != null)
            refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBFOX, REFRESH_NORMAL);

    }

    /**
     * Retries after 60 s if a banner from this network has loaded before, otherwise after 5 s.
     */
    public void bannerLoadFailed(RequestException e)
    {
        // test si première pub ou pas
        // envoie un message en fonction
        if (mobfox)
        {
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBFOX, REFRESH_NORMAL);
        }
        else
        {
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBFOX, REFRESH_FAST);
        }
    }

    public void adClicked(){
    }



    /**
     * Treated the same as a failed load: 60 s retry once a banner has loaded, 5 s before.
     */
    public void noAdFound()
    {
        //test si première pub ou pas
        // envoie un message en fonction
        if (mobfox)
        {
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBFOX, REFRESH_NORMAL);
        }
        else
        {
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBFOX, REFRESH_FAST);
        }
    }

    /**
     * Targeting keywords returned to the ad SDK with each request.
     */
    public String keywords(){
        // here we inject keyword targeting info
        return "mobclix,android,news,music,sport,tv,mail,game";
    }

    /**
     * Fixed search-query string returned to the ad SDK.
     */
    public String query(){
        // here we inject search query information
        return "query";
    }


    // pub mobclix

    public void onFailedLoad(MobclixAdView view, int errorCode)	{
        // test si première pub ou pas
        // envoie un message en fonction
        if (mobclix)
        {
            // Same delay rule as the first network, using REFRESH_MOBCLIX and the mobclix flag.
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBCLIX, REFRESH_NORMAL);
        }
        else
        {
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBCLIX, REFRESH_FAST);
        }
    }

    /**
     * Marks the second network as loaded, shows the returned view and the flipper, and schedules
     * the next reload 60 s later.
     */
    public void onSuccessfulLoad(MobclixAdView view){
        // pub chargée, on met la vue en pause et on l'affiche
        mobclix=true;
        mobclixView.pause();
        view.setVisibility(View.VISIBLE);
        viewFlipper.setVisibility(View.VISIBLE);

        if (refreshHandler != null)
            refreshHandler.sendEmptyMessageDelayed(REFRESH_MOBCLIX, REFRESH_NORMAL);
    }



    /**
     * Returning false leaves open-allocation handling to the SDK.
     */
    public boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode)
    {
        return false;
    }

    public void onCustomAdTouchThrough(MobclixAdView adView, String string)
    {}


    public void onAdClick(MobclixAdView view)
    {
    }

    /**
     * Quitting the looper ends refreshThread's loop; clearing the handler makes the ad callbacks,
     * which check for null, stop posting messages.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "Activity destroyed");
        if (refreshLooper != null)
        {
            refreshLooper.quit();
            refreshLooper = null;
            refreshHandler = null;
        }
    }

    /**
     * Removes every pending reload and rotation message so nothing runs while the activity is in
     * the background; onResume schedules them again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "++ OnPause ++");
        if (refreshHandler != null)
        {
            refreshHandler.removeMessages(REFRESH_MOBFOX);
            refreshHandler.removeMessages(REFRESH_MOBCLIX);


            refreshHandler.removeMessages(REFRESH_VIEWFLIPPER);
        }

    }


}
