package com.example.androidemptyproject.ui.main

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** 合并观察植物集合与处方流，绑定 ChipGroup + 处方 RecyclerView。 */
private suspend fun HomeFragment.observePlantsAndRx(rvRx: RecyclerView, chipPlants: ChipGroup) {
    // combine emits only once both flows have emitted, then again on each change of either.
    combine(
        localRepo.observePlants(),
        rxApi.observePrescriptions()
    ) { plants, rxList -> plants to rxList }.collect { (plants, rxList) ->
        allPlants = plants
        // Auto-selects the first plant only while nothing is selected (0L); an empty list leaves
        // it at 0L.
        if (selectedPlantId == 0L && plants.isNotEmpty()) {
            selectedPlantId = plants.first().id
        }
        bindPlantChips(chipPlants, this)
        // A new adapter is built on every emission, so the list rebinds whenever plants or
        // prescriptions change.
        rvRx.adapter = HomeFragment.RxAdapter(
            rxList,
            onToggle = { rx, idx ->
                viewLifecycleOwner.lifecycleScope.launch {
                    rxApi.toggleStep(rx, idx)
                }
            },
            onAdvanceStage = { rx ->
                viewLifecycleOwner.lifecycleScope.launch {
                    progressRxApi.visibility = View.VISIBLE
                    val nextStage = rxApi.advanceStage(rx)
                    progressRxApi.visibility = View.GONE
                    Toast.makeText(requireContext(), "「${rx.plantName}」已推进至「${nextStage}」，并写入花期札记", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
