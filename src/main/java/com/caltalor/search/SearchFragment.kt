/*
 * Shows a search dialog for players and lets subclasses decide what happens when a result is
 * tapped. Nothing is set up until the service connection reports a connected service. At that
 * point the fragment builds a repository and view model from the service, wires the views and
 * registers LiveData observers. Searches start from the query listener and from the search-type
 * spinner, and both pass the current query and selected SearchType to doSearch. Results fill the
 * list, errors show a toast, and progress toggles the loading views. The service is bound when the
 * view is created and unbound when it is destroyed.
 */
package com.caltalor.search

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import com.caltalor.SpinnerApp.R
import com.caltalor.SpinnerApp.SpinnerServiceConnection
import com.caltalor.SpinnerApp.setup_table.CustomArrayAdapter
import com.caltalor.utilities.hide
import com.caltalor.utilities.show

abstract class SearchFragment : DialogFragment() {
    /**
     * Created once per fragment instance but bound and unbound with each view, in onViewCreated
     * and onDestroyView.
     */
    private val spinnerServiceConnection = SpinnerServiceConnection()
    /**
     * All lateinit fields below are assigned only inside the connection callback, so reading them
     * before the service connects throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SearchViewModel
    private lateinit var searchView: SearchView
    private lateinit var rvSearchResults: RecyclerView
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var progressBarContainer: View
    private lateinit var spSearchType: AppCompatSpinner
    private lateinit var spSearchTypeAdapter: ArrayAdapter<SearchType>
    private lateinit var tvSearchHelp: TextView
    private lateinit var tvSearchHelp2: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.search_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The callback runs on connection changes, which include losing the service, so it returns
        // early unless a service is connected.
        spinnerServiceConnection.SetChangeCallBack(object : SpinnerServiceConnection.ChangeCallback {
            override fun OnConnectionChange() {
                if (!spinnerServiceConnection.IsServiceConnected()) {
                    return
                }

                val repo: UsersRepository = UsersRepositoryImpl(
                    spinnerServiceConnection.GetService().controlServer,
                    spinnerServiceConnection.GetService().appConfig.deviceClub
                )
                // ViewModelProviders returns the view model already stored for this fragment if
                // there is one, and then the new repo and factory go unused.
                viewModel = ViewModelProviders.of(this@SearchFragment, SearchViewModelFactory(repo)).get(SearchViewModel::class.java)

                // Must run before the spinner, listeners and observers below touch the views.
                findViews(view)

                // setup spinner
                spSearchTypeAdapter = CustomArrayAdapter(context!!, SearchType.values().toList())
                spSearchType.adapter = spSearchTypeAdapter
                // The listener is attached before the selection is set below, so setting the
                // selection can trigger a search with the current query text.
                spSearchType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The cast holds because the adapter contains only SearchType values.
                        viewModel.doSearch(searchView.query, spSearchType.selectedItem as SearchType)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

                // init spinner
                when {
                    // Positions 0, 1 and 2 index the list built from SearchType.values(), so they
                    // follow that enum's declaration order. If none of the three flags is set, the
                    // spinner keeps its current selection.
                    spinnerServiceConnection.GetService().gameController.currentGame.isClubOnly -> spSearchType.setSelection(0)
                    spinnerServiceConnection.GetService().gameController.currentGame.isAllFederation -> spSearchType.setSelection(1)
                    spinnerServiceConnection.GetService().gameController.currentGame.isClubAndFederation -> spSearchType.setSelection(2)
                }
                tvSearchHelp.text = "Selected data Search criteria: ${spSearchType.selectedItem.toString()}"
                tvSearchHelp2.text = "To search a name, just write the first part of the first and eventually last name.\n" +
                        "Finding 'Peter Gabriel' can be done by writing parts of the names . For example : pet gab\n" +
                        "An asterisk  - can be used to force a wildcard search. For example:  pet briel"

                // The progress views are shown right away, before the view model publishes its own
                // progress value.
                searchView.setOnQueryTextListener(
                    SlowedDownQueryListener {
                        progressBarContainer.show()
                        progressBar.show()
                        viewModel.doSearch(it, spSearchType.selectedItem as SearchType)
                    }
                )

                // Any touch expands the search field. Returning false lets the touch continue to
                // the view's normal handling.
                searchView.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        searchView.isIconified = false
                        return false
                    }
                })

                // Clearing the old observers first keeps a repeated connection callback from
                // registering a second set on the same owner.
                viewModel.searchResults().removeObservers(this@SearchFragment)
                viewModel.errors().removeObservers(this@SearchFragment)
                viewModel.progress().removeObservers(this@SearchFragment)
                viewModel.searchResults().observe(this@SearchFragment, object : Observer<List<FoundUser>> {
                    override fun onChanged(foundUsers: List<FoundUser>?) {
                        // Each emission installs a fresh adapter over the new list. A null list
                        // throws here because of the non-null assertion.
                        rvSearchResults.layoutManager = LinearLayoutManager(context)
                        rvSearchResults.adapter = SearchResultsAdapter(foundUsers!!, ::handleUserClick)
                    }
                })
                viewModel.errors().observe(this@SearchFragment, object : Observer<Throwable> {
                    override fun onChanged(e: Throwable?) {
                        // The list is hidden on error until the next progress value of false makes
                        // it visible again.
                        rvSearchResults.visibility = View.GONE
                        Toast.makeText(context, e?.message, Toast.LENGTH_LONG).show()
                    }
                })

                viewModel.progress().observe(this@SearchFragment, object : Observer<Boolean> {
                    override fun onChanged(b: Boolean?) {
                        // A null value counts as false, so the list becomes visible and the
                        // progress views are hidden.
                        if (b == true) {
                            progressBarContainer.show()
                            progressBar.show()
                            rvSearchResults.visibility = View.GONE
                        } else {
                            progressBar.hide()
                            progressBarContainer.hide()
                            rvSearchResults.visibility = View.VISIBLE
                        }
                    }
                })
            }
        })
        // The callback above only runs after this bind succeeds and the connection reports a
        // change.
        spinnerServiceConnection.BindService(context)
    }

    override fun onDestroyView() {
        // Bound in onViewCreated, so released with the view.
        spinnerServiceConnection.UnbindService(context)
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The dialog title is set only when the fragment is shown as a dialog, because only then
        // is onCreateDialog used.
        dialog.setTitle(getString(R.string.title_search_player))
        return dialog
    }

    /**
     * Called from a result row's click listener with the user bound to that row.
     */
    abstract fun handleUserClick(user: FoundUser)

    private fun findViews(view: View) {
        searchView = view.findViewById<SearchView>(R.id.search_view)
        rvSearchResults = view.findViewById<RecyclerView>(R.id.rv_search_results)
        progressBar = view.findViewById<ContentLoadingProgressBar>(R.id.progress_bar)
        progressBarContainer = view.findViewById<View>(R.id.progress_bar_container)
        tvSearchHelp = view.findViewById<TextView>(R.id.spinner_help_text)
        tvSearchHelp2 = view.findViewById<TextView>(R.id.spinner_help_text2)
        spSearchType = view.findViewById<AppCompatSpinner>(R.id.spinner)
        // The spinner is hidden, so the search type comes only from the selection set from the
        // current game.
        spSearchType.visibility = View.GONE
    }

    /**
     * The adapter holds a fixed list. New results replace the whole adapter instead of updating
     * this one.
     */
    inner class SearchResultsAdapter(
        private val users: List<FoundUser>,
        val listener: (FoundUser) -> Unit
    ) :
        RecyclerView.Adapter<SearchResultsAdapter.Holder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
            val view =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_search_item, viewGroup, false)
            return Holder(view)
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Reads the position from the holder rather than from the position argument.
            val user = users[holder.adapterPosition]
            holder.bind(user)
        }

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The row layout must contain a view with the platform id text1, or tv is null.
             */
            private val tv = itemView.findViewById<AppCompatTextView>(android.R.id.text1)

            fun bind(user: FoundUser) {
                // For memberships with organizations ORG and FED and ids 12 and 7, this gives "ORG
                // 12, FED 7". It is null when memberships is null.
                val memberIdsString = user.memberships?.joinToString(", ") { "${it.organization} ${it.memberId}" }
                var userText = "${user.name}\n"
                // The email line is skipped when empty. For example, name Ann, email a@b and the
                // memberships above produce "Ann\na@b\nORG 12, FED 7", and without an email
                // "Ann\nORG 12, FED 7".
                if (user.email.isNotEmpty()) userText = "${userText}${user.email}\n"
                if (memberIdsString != null && memberIdsString.isNotEmpty()) userText = "${userText}$memberIdsString"
                tv.text = userText
                // The click listener is replaced on every bind because holders are reused for
                // different rows.
                itemView.setOnClickListener {
                    listener(user)
                }
            }
        }
    }

}
