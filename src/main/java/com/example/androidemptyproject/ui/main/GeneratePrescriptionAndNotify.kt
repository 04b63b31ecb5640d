package com.example.androidemptyproject.ui.main

import android.view.View
import android.widget.Toast
import com.example.androidemptyproject.data.local.PlantEntity

/** 为指定植物生成 4 维促花处方；展示加载提示。 */
private suspend fun HomeFragment.generatePrescriptionAndNotify(plant: PlantEntity) {
    progressRxApi.visibility = View.VISIBLE
    rxApi.generatePrescription(plant, selectedGoal)
    // Reached only after generatePrescription returns; if it throws, the progress bar stays
    // visible.
    progressRxApi.visibility = View.GONE
    Toast.makeText(requireContext(), "已为「${plant.name}」生成 4 维促花处方", Toast.LENGTH_SHORT).show()
}
