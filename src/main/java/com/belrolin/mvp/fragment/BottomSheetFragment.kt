package com.belrolin.mvp.fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Base of the app's bottom sheets; hosts find them by tag and dismiss them through this type. */
open class BottomSheetFragment : BottomSheetDialogFragment()
