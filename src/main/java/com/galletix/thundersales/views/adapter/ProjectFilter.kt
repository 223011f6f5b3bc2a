/*
 * Filters projects for a search: performFiltering collects projects whose description or project
 * code contains the typed text, ignoring case. publishResults then gives that list to the
 * ProjectAdapter and redraws it. filterList itself is not changed, so each new search starts from
 * all projects.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.Project
import com.galletix.thundersales.views.tab.order.summary.project.ProjectListActivity
import java.util.Locale

class ProjectFilter(internal var filterList: ArrayList<Project>, internal var adapter: ProjectListActivity.ProjectAdapter): android.widget.Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()

        if (constraint != null && constraint.isNotEmpty()) {
            // Both the query and each field are uppercased with the default locale, so "ab"
            // matches "xAByz".
            val constraint: CharSequence = constraint.toString().uppercase(Locale.getDefault())

            val filters = ArrayList<Project>()

            for (i in filterList.indices) {
                if (filterList[i].description.uppercase(Locale.getDefault()).contains(constraint)|| filterList[i].project_code.uppercase(Locale.getDefault()).contains(constraint)) {
                    filters.add(filterList[i])
                }
            }

            results.count = filters.size
            results.values = filters

        } else {
            // A null or empty query returns the full list, so clearing the search shows every
            // project again.
            results.count = filterList.size
            results.values = filterList
        }

        return results
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        adapter.setList(results.values as ArrayList<Project>)
        adapter.notifyDataSetChanged()
    }
}
