package app

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Hands out the view model of the given class scoped to a fragment, built by the AndroidViewModelFactory. */
object ViewModelHelper {
    @JvmStatic
    fun <T : ViewModel> get(
        fragment: Fragment,
        modelClass: Class<T>,
        application: Application = fragment.requireActivity().application
    ): T = ViewModelProvider(fragment, ViewModelProvider.AndroidViewModelFactory(application))
        .get(modelClass)
}
