/*
 * Shows a form for creating a billing profile. When the view is created it fills two catalog
 * spinners from view models, fills in the invoice email from stored preferences, changes the host
 * toolbar and wires up the field helpers and the save button. Saving validates the business name,
 * email and tax id, then builds a BillingProfile from uppercased text and the selected catalog
 * keys and sends it through BillingProfilesController. The response callback stores the returned
 * profile locally, clears two fields and shows a toast. Several lifecycle methods cast the host
 * activity to MainActivity.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.billing_profiles

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.database.entities.BillingProfile
import com.ralvovex.rcomovil.database.entities.InvoiceCatalog
import com.ralvovex.rcomovil.database.repositories.CatalogInvoiceRepository
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.ValidateFormUtil
import com.ralvovex.rcomovil.ui.adapters.SpinnerAdapter
import com.ralvovex.rcomovil.ui.models.CFDIModel
import com.ralvovex.rcomovil.ui.models.PaymentMethodModel
import com.ralvovex.rcomovil.web.beans.BillingProfileResponse
import com.ralvovex.rcomovil.web.controllers.BillingProfilesController

import java.util.Locale

class NewBillingProfileFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_billing_profile_fragment, container, false)
    }

    /**
     * All setup is skipped when the fragment has no activity. Both catalog observers are bound to
     * viewLifecycleOwner, so they stop delivering when this view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = this.activity
        if (activity != null){
            this.initPaymentMethodAdapter()
            this.initCFDIAdapter()
            // The stored user email is only a starting value, and the user can still edit it
            // before saving.
            PreferenceManager(activity).user.email.also {
                requireView().findViewById<TextInputEditText>(R.id.inputInvoiceEmail).setText(it)
            }
            requireView().findViewById<FloatingActionButton>(R.id.actionSaveBillingProfile).setOnClickListener(View.OnClickListener {
                this.saveBillingProfile()
            })
            // Shows a back arrow and clears the logo on the shared main toolbar, which belongs to
            // the activity and not to this fragment.
            activity.findViewById<Toolbar>(R.id.mainToolbar).also {
                it.navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back)
            }
            activity.findViewById<Toolbar>(R.id.mainToolbar).also {
                it.logo = null
            }

            (activity as MainActivity).setToolbarTitle(R.string.title_new_billing_profil)
            requireView().findViewById<TextInputLayout>(R.id.tilRFC)?.also { textInputLayout ->
                this.setOnFocusChange(textInputLayout, getString(R.string.helper_rfc))
            }
            requireView().findViewById<TextInputLayout>(R.id.tilBillingName)?.also { textInputLayout ->
                this.setOnFocusChange(textInputLayout, getString(R.string.helper_business_name))
            }
            requireView().findViewById<TextInputLayout>(R.id.tilInvoiceEmail)?.also { textInputLayout ->
                this.setOnFocusChange(textInputLayout, getString(R.string.helper_email_example))
            }
        }
    }

    /**
     * The helper text is set only when the field gains focus and is never removed on focus loss,
     * so once shown it stays.
     */
    private fun setOnFocusChange(textInputLayout: TextInputLayout?, helperText: String) {
        textInputLayout?.editText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                textInputLayout?.helperText = helperText
        }
    }

    /**
     * Shows the navigation bar each time the fragment resumes, not only on first creation.
     */
    override fun onResume() {
        super.onResume()
        (activity as MainActivity).isNavigationBarVisible(true)
    }

    /**
     * The view is an included layout holding a Spinner with id spinner and a TextView with id
     * title. The listener is attached before the adapter and setSelection, so the first selection
     * can already fire onItemSelected. Nothing happens if the fragment is detached and context is
     * null.
     */
    private fun renderSpinnerView(view: View, @StringRes title: Int, dataSpinner: List<InvoiceCatalog>, initalPosition: Int = 0) {
        context?.let {
            val spinner = view.findViewById<Spinner>(R.id.spinner)
            spinner.onItemSelectedListener = onItemSelected()
            spinner.adapter = SpinnerAdapter(it, ArrayList(dataSpinner))
            spinner.setSelection(initalPosition, false)
            view.findViewById<TextView>(R.id.title).also {
                it.text = getString(title)
            }
        }
    }

    /**
     * Each emission of the CFDI list replaces the adapter and resets the selection to index 2, so
     * a choice the user made earlier is lost if the list emits again.
     */
    private fun initCFDIAdapter() {
        val viewModel = ViewModelProvider(this).get(CFDIModel::class.java)
        viewModel.getAll().observe(viewLifecycleOwner, Observer { listCFDI ->
            listCFDI?.let {
                val viewSpinner =  requireView().findViewById<View>(R.id.spinnerCFDI)
                this.renderSpinnerView(viewSpinner, R.string.prompt_cfdi, it, 2)
            }
        })
    }

    /**
     * Same flow as the CFDI spinner, but the payment method selection resets to index 0 on each
     * emission.
     */
    private fun initPaymentMethodAdapter() {
        val viewModel = ViewModelProvider(this).get(PaymentMethodModel::class.java)
        viewModel.getAll().observe(viewLifecycleOwner, Observer { listPaymentMethod ->
            listPaymentMethod?.let {
                val viewSpinner =  requireView().findViewById<View>(R.id.spinnerPaymentMethod)
                this.renderSpinnerView(viewSpinner, R.string.prompt_payment_method, it, 0)
            }
        })
    }

    private fun saveBillingProfile() {
        context?.let {
            val validForm = ValidateFormUtil.getInstance()
            // The infix and does not short-circuit, so all three validators run and each field can
            // show its own error at the same time.
            var isValid = this.validateBussinesName()
            isValid = isValid and validForm.isEmailValid(requireView().findViewById<TextInputLayout>(R.id.tilInvoiceEmail))
            isValid = isValid and validForm.isValidateRFC(requireView().findViewById<TextInputLayout>(R.id.tilRFC))

            if (isValid) {
                // The tax id and business name are uppercased with the device locale, so "abc" is
                // stored as "ABC". The email is sent exactly as typed.
                val taxId = requireView().findViewById<TextInputEditText>(R.id.inputRFC).text.toString().uppercase(Locale.getDefault())
                val businessName = requireView().findViewById<TextInputEditText>(R.id.inputBillingName).text.toString().uppercase(Locale.getDefault())
                val mail = requireView().findViewById<TextInputEditText>(R.id.inputInvoiceEmail).text.toString()
                // If getSelectedItem returns null, the safe call gives null and toString() turns
                // it into the literal text "null", which is then sent as the key.
                var paymentMethod = (requireView().findViewById<View>(R.id.spinnerPaymentMethod).findViewById<Spinner>(R.id.spinner).let {
                    this.getSelectedItem(it)?.key.toString()
                })
                var cfdi = (requireView().findViewById<View>(R.id.spinnerCFDI).findViewById<Spinner>(R.id.spinner).let {
                    this.getSelectedItem(it)?.key.toString()
                })
                val billingProfile = BillingProfile(
                    0,
                    taxId,
                    businessName,
                    mail,
                    paymentMethod,
                    cfdi
                )

                // The controller receives the context and reports the result through
                // onResponseListener.
                BillingProfilesController.getInstance().requetSaveNewProfile(billingProfile, it, { response ->
                    this.onResponseListener(response)
                })
            } else {
                // On invalid input, the keyboard is hidden and focus is cleared so the field
                // errors set by the validators can be seen.
                val mainActivity = activity as MainActivity
                mainActivity.hideKeyboard()
                mainActivity.currentFocus?.clearFocus()
            }    
        }
    }

    /**
     * The length check runs only after isValidText passes. For example, "ABC" has 3 characters, so
     * it fails with an error on tilBillingName, while "ABCD" passes. When isValidText fails, the
     * method returns false without checking the length.
     */
    private fun validateBussinesName(): Boolean {
        val validText = ValidateFormUtil.getInstance().isValidText(requireView().findViewById<TextInputLayout>(R.id.tilBillingName))
        var isValid = false
        if (validText) {
            val isLessThanFour = requireView().findViewById<TextInputEditText>(R.id.inputBillingName).text.toString().length < 4
            if (isLessThanFour) {
                requireView().findViewById<TextInputLayout>(R.id.tilBillingName).also {
                    it.error = "Longitud minima de 4 caracteres."
                }
            } else {
                isValid = true
            }
        }
        return isValid
    }

    /**
     * The returned perfil_factura is saved into the local catalog repository. Only the name and
     * tax id fields are cleared; the email and both spinners keep their values for the next
     * profile.
     */
    internal fun onResponseListener(response: BillingProfileResponse) {
        val activity = activity as MainActivity
        CatalogInvoiceRepository(activity).insertBillingProfile(BillingProfile(response.perfil_factura))
        activity.hideKeyboard()
        requireView().findViewById<TextInputEditText>(R.id.inputBillingName).setText("")
        requireView().findViewById<TextInputEditText>(R.id.inputRFC).setText("")
        Toast.makeText(context, getString(R.string.message_billing_profiel_saved, response.perfil_factura.razon_social), Toast.LENGTH_LONG).show()
    }
    
    /**
     * A selected item that is null or not an InvoiceCatalog makes the cast throw. That exception
     * is logged with the raw item and turned into a null result.
     */
    private fun getSelectedItem(spinner: Spinner): InvoiceCatalog? {
        try {
            return spinner.selectedItem as InvoiceCatalog
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "getSelectedItem: ${spinner.selectedItem}", e)
        }
        return null
    }

    /**
     * One shared listener is used by both spinners. It turns the selected row's text white and,
     * 1000 ms later, sets it as selected through a Handler on the calling thread's looper.
     */
    private fun onItemSelected(): AdapterView.OnItemSelectedListener {
        return object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not necessary")
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                context?.let {
                    view?.findViewById<TextView?>(R.id.resItem)?.also { itemView ->
                        itemView.setTextColor(ContextCompat.getColor(it, R.color.white))
                        // Mark the item text as selected one second later
                        Handler().postDelayed(
                            Runnable { itemView.isSelected = true },
                            1000
                        )
                    }
                }
            }
        }
    }

    /**
     * Hides the keyboard when the view goes away, so it does not stay open over the next screen.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as MainActivity).hideKeyboard()
    }
}
