package tv.renlera.fxconverter.fragment.quicksetting

import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.Spinner
import tv.renlera.fxconverter.manager.SettingsManager

/**
 * A choice setting (enum constant names) on a spinner whose entries follow the enum's order.
 */
internal fun View.bindChoice(spinnerId: Int, nameId: Int, values: Array<out Enum<*>>) {
    val name = context.getString(nameId)
    val current = SettingsManager.getInstance().getString(name)
    bindSpinner(spinnerId, values.indexOfFirst { it.name == current }) {
        SettingsManager.getInstance().set(name, values[it].name)
    }
}

/**
 * Selects the stored position (none when it is below 0) and hands every selection to onSelected.
 */
internal fun View.bindSpinner(spinnerId: Int, selection: Int, onSelected: (Int) -> Unit) {
    findViewById<Spinner>(spinnerId).apply {
        if (selection >= 0) setSelection(selection)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelected(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}

/**
 * An on/off setting on a switch.
 */
internal fun View.bindCheck(switchId: Int, nameId: Int) {
    val name = context.getString(nameId)
    findViewById<CompoundButton>(switchId).apply {
        isChecked = SettingsManager.getInstance().getBoolean(name)
        setOnCheckedChangeListener { _, checked -> SettingsManager.getInstance().set(name, checked) }
    }
}
