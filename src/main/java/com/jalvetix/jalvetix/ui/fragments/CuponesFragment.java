/*
 * Lists the user's coupons in three collapsible sections: available, expired and used. Each
 * section is fetched on its own by getValesAsynk with a state filter, and addCupones stores the
 * result in that section's list. configCupones then rebuilds one flat list of header rows and
 * shown items, and setAdapter installs it with its click listeners and scrolls to the section last
 * tapped. At start only the available section is loaded, and only when a user is logged in. The
 * other sections load on the first tap of their header, and onResume reloads when
 * AppConfig.updateCupones is set.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.BigMapaActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleCupon;
import com.jalvetix.jalvetix.ui.adapters.CuponesAdapter;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Coupon;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class CuponesFragment extends Fragment {

    public static CuponesFragment newInstance() {

        return new CuponesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reports the screen name "Coupons" through the A4S SDK.
        A4S.get(getActivity()).setView("Coupons");
        return inflater.inflate( R.layout.cupones, null);
    }


    /**
     * Each value selects a state filter in getValesAsynk and a section list in addCupones.
     */
    private enum CouponType{
        kDisponibles, kCaducados, kUsados, kTodos
    }

    public ListView llista;
    /**
     * Each section list stays null until its first load; header taps use null against non-null to
     * decide between fetching and only toggling visibility.
     */
    private ArrayList<Coupon> disponibles;
    private ArrayList<Coupon> caducados;
    private ArrayList<Coupon> usados;
    private ArrayList<Coupon> total = new ArrayList<>();
    /**
     * Read by setAdapter to choose where the list scrolls after a rebuild.
     */
    private CouponType lastClickedType = CouponType.kDisponibles;
    private CuponesAdapter cAdapter;
    RobotoTextView nohaycupones;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nohaycupones = (RobotoTextView) view.findViewById(R.id.nohaycupones);
        llista = (ListView) view.findViewById(R.id.listacupones);

        if (AppConfig.getInstance().getUser() != null) {
            new getValesAsynk().execute(CouponType.kDisponibles);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by CouponRedemptionActivity: a redeemed coupon moves from the available to the used list.
        if (AppConfig.updateCupones) {
            AppConfig.updateCupones = false;
            new getValesAsynk().execute(CouponType.kDisponibles);
            // The used list is refreshed only if it was loaded before; otherwise it is still
            // fetched on the first tap of its header.
            if (usados != null) {
                new getValesAsynk().execute(CouponType.kUsados);
            }
        }
    }

    /**
     * Replaces the section's list with the new results using clear then addAll, and turns that
     * section on while the others keep the adapter's current flags.
     */
    private void addCupones(CouponType couponType, ArrayList<Coupon> aCupones) {
        if (cAdapter == null) {
            // Created here with an empty list so the isShow flags can be read before setAdapter
            // has ever run.
            cAdapter = new CuponesAdapter(getActivity(), new ArrayList<Coupon>());
        }

        switch (couponType) {

            case kDisponibles: {
                if (disponibles == null) {
                    disponibles = new ArrayList<>();
                }
                disponibles.clear();
                disponibles.addAll(aCupones);


                Bundle bundle = new Bundle();
                String cuponesFlag;
                // Sends "Y" or "empty" as the device info value "cupones", depending on whether
                // any available coupon came back.
                if(disponibles.size() > 0) {
                    cuponesFlag = "Y";
                }else {
                    cuponesFlag = "empty";
                }


                bundle.putString("cupones", cuponesFlag);
                A4S.get(getActivity()).updateDeviceInfo(bundle);


                configCupones(true, cAdapter.isShowUsados(), cAdapter.isShowCaducados());


                break;
            }
            case kCaducados: {
                if (caducados == null) {
                    caducados = new ArrayList<>();
                }
                caducados.clear();
                caducados.addAll(aCupones);
                configCupones(cAdapter.isShowDisponibles(), cAdapter.isShowUsados(), true);

                break;
            }
            case kUsados: {
                if (usados == null) {
                    usados = new ArrayList<>();
                }
                usados.clear();
                usados.addAll(aCupones);

                configCupones(cAdapter.isShowDisponibles(), true, cAdapter.isShowCaducados());


                break;
            }
            default:
                break;
        }
        AppConfig.getInstance().setArraymisVales(total);
    }

    /**
     * The order is fixed: available header and items, expired header and items, used header and
     * items. For example, with 2 available shown, 3 expired hidden and 1 used shown, the list is
     * header, a1, a2, header, header, u1.
     */
    private void configCupones(boolean showDisponibles, boolean showUsados, boolean showCaducados) {

        ArrayList<Coupon> aVales = new ArrayList<>();
        Coupon titulo = new Coupon();
        titulo.setTitle(getResources().getString(R.string.coupons_titleAvailable));
        // The header flag marks these rows as section titles rather than coupons.
        titulo.setHeader(true);
        aVales.add(titulo);

        if (disponibles != null && disponibles.size() > 0){
            if (showDisponibles) {
                aVales.addAll(disponibles);
            }

        }

        Coupon titulo2 = new Coupon();
        titulo2.setTitle(getResources().getString(R.string.coupons_titleUnAvailable));
        titulo2.setHeader(true);
        aVales.add(titulo2);

        if (caducados != null && caducados.size() >0) {
            if (showCaducados) {
                aVales.addAll(caducados);
            }

        }

        Coupon titulo3 = new Coupon();
        titulo3.setTitle(getResources().getString(R.string.coupons_titleUsed));
        titulo3.setHeader(true);
        aVales.add(titulo3);

        if (usados != null && usados.size() >0){
            if (showUsados) {
                aVales.addAll(usados);
            }

        }
        setAdapter(aVales);
    }




    /**
     * The first call creates the adapter and later calls swap its list; the three listeners are
     * installed again on every call.
     */
    public void setAdapter(ArrayList<Coupon> cupones) {
        if (cAdapter == null) {
            cAdapter = new CuponesAdapter(getActivity(), cupones);
        } else {
            cAdapter.setCupones(cupones);
        }
        cAdapter.setCellListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cell and map views carry their Coupon as the tag, which is passed on as the
                // "cupon" extra.
                Coupon cupon = (Coupon) v.getTag();
                Intent intent = new Intent(getActivity(), DetalleCupon.class);
                intent.putExtra("cupon", cupon);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
            }
        });
        cAdapter.setMapListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Coupon cupon = (Coupon) v.getTag();
                Intent intent = new Intent(getActivity(), BigMapaActivity.class);
                intent.putExtra("cupon", cupon);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
            }
        });
        cAdapter.setHeaderListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A header tap can come from a text view, which is matched by its text, or from an
                // image view, which is matched by its tag string; anything else leaves text empty
                // and matches no header.
                String text = "";
                if (view instanceof RobotoTextView) {
                    RobotoTextView rTV = (RobotoTextView) view;
                    text = rTV.getText().toString();
                } else if (view instanceof ImageView) {
                    ImageView iV = (ImageView) view;
                    text = iV.getTag().toString();
                }
                if (text.equals(getString(R.string.coupons_titleAvailable))) {
                    lastClickedType = CouponType.kDisponibles;
                    // A section that is shown or already loaded is toggled locally. Otherwise it
                    // is fetched, and addCupones shows it. The flag is flipped after
                    // configCupones, which was given the new value explicitly.
                    if (cAdapter.isShowDisponibles() || disponibles != null) {
                        configCupones(!cAdapter.isShowDisponibles(), cAdapter.isShowUsados(), cAdapter.isShowCaducados());
                    } else {
                        new getValesAsynk().execute(CouponType.kDisponibles);
                    }
                    cAdapter.setShowDisponibles(cAdapter.isShowDisponibles() ? false : true);
                } else if (text.equals(getString(R.string.coupons_titleUsed))) {
                    lastClickedType = CouponType.kUsados;
                    if (cAdapter.isShowUsados() || usados != null) {
                        configCupones(cAdapter.isShowDisponibles(), !cAdapter.isShowUsados(), cAdapter.isShowCaducados());
                    } else {
                        new getValesAsynk().execute(CouponType.kUsados);
                    }
                    cAdapter.setShowUsados(cAdapter.isShowUsados() ? false : true);
                } else if (text.equals(getString(R.string.coupons_titleUnAvailable))) {
                    lastClickedType = CouponType.kCaducados;
                    if (cAdapter.isShowCaducados() || caducados != null) {
                        configCupones(cAdapter.isShowDisponibles(), cAdapter.isShowUsados(), !cAdapter.isShowCaducados());
                    } else {
                        new getValesAsynk().execute(CouponType.kCaducados);
                    }
                    cAdapter.setShowCaducados(cAdapter.isShowCaducados() ? false : true);
                }

            }
        });

        llista.setAdapter(cAdapter);
        // An empty adapter hides the list and shows the no-coupons text instead.
        if (cAdapter.getCount() == 0) {
            llista.setVisibility(View.GONE);
            nohaycupones.setVisibility(View.VISIBLE);
        } else {
            llista.setVisibility(View.VISIBLE);
            nohaycupones.setVisibility(View.GONE);


        }

        //mejorar esto. si no aparecen las cabeceras?!?
        int pos = 0;
        // The position counts the shown sections above the tapped one. With 3 available and 2
        // expired shown, kCaducados gives 3 and kUsados gives 1 + 3 + 2 = 6.
        switch (lastClickedType) {
            case kCaducados: {
                pos = 0;
                if (cAdapter.isShowDisponibles() && disponibles != null) {
                    pos += disponibles.size();
                }
                break;
            }
            case kUsados: {
                pos = 1;
                if (cAdapter.isShowDisponibles() && disponibles != null) {
                    pos += disponibles.size();
                }
                if (cAdapter.isShowCaducados() && caducados != null) {
                    pos += caducados.size();
                }
                break;
            }
            case kDisponibles: {
                pos = 0;
                break;
            }
            default:
                break;
        }
        llista.setSelection(pos);

    }

    /**
     * Each run fetches one section; type is stored in doInBackground so onPostExecute knows which
     * list the result belongs to.
     */
    private class getValesAsynk extends AsyncTask<CouponType, Void, ArrayList<Coupon>> {

        MyProgressDialog dialog;
        CouponType type;
        Activity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read here, on the UI thread: the request may run after the user has left the screen.
            activity = getActivity();
            dialog = new MyProgressDialog(getActivity());
            dialog.show(getActivity(), "", "");

        }

        @Override
        protected ArrayList<Coupon> doInBackground(CouponType... params) {
            ArrayList<Coupon> result;
            type = params[0];
            // The state is a comma-separated list of quoted codes. Available and expired send the
            // same code and differ only by checkCaducados, while used and all send null for it.
            String state = "";
            Boolean checkCaducados = null;
            switch (type) {
                case kCaducados:
                    state = "\"0\"";
                    checkCaducados = true;
                    break;
                case kDisponibles:
                    state = "\"0\"";
                    checkCaducados = false;
                    break;
                case kUsados:
                    state = "\"1\",\"4\"";
                    break;
                case kTodos:
                    state = "\"0\",\"1\",\"4\"";
                    break;
                default:
                    break;
            }
            try {
                result = WSManager.getInstance().getVales(activity, state, checkCaducados);
            } catch (GrpApiException | NetworkException | JSONException | IOException e) {
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Coupon> coupons) {
            super.onPostExecute(coupons);
            if (dialog != null) {
                // Hidden before the isAdded check so the dialog closes even when the fragment is
                // detached.
                dialog.amaga();
            }
            // The user has left the screen: nothing is left to show the result in.
            if (!isAdded()) {
                return;
            }

            if (coupons == null) {
                AppConfig.getInstance().showError(getActivity(), getString(R.string.error_networkerror));
            } else {
                // AsyncTask makes the type written in doInBackground visible here on the UI
                // thread.
                addCupones(this.type, coupons);
            }
        }

    }

}
