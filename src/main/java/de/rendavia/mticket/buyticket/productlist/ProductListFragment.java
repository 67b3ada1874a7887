/*
 * Shows the product catalogue as a category tree the user can step through, with pull-to-refresh
 * and a "last updated" footer. The tree comes from a ProductEndpointResponse passed to the
 * constructor, or, when none is given, from the database via ProductListDBTask, first waiting for
 * a running manifest sync to end. Stepping into a category pushes it onto a stack and redisplays
 * that tree level. Back presses pop the stack and return false once nothing is left, so the
 * activity handles back itself. While started, the fragment listens for product sync events and
 * reloads from the database when a sync finishes. onStop cancels the load task and flags a reload
 * for the next onStart.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseInlineMessageFragment;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductClickedHandler;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.product.category_tree.app_models.ResourceIdentifier;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class ProductListFragment
        extends BaseInlineMessageFragment
        implements
        TickeosLibraryProductSyncEventListener,
        CategoryLevelUpdateCallback,
        TickeosActivity.OnBackPressedListener,
        ProductListLoadedCallback,
        ProductClickCallback,
        SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "ProductListFragment";

    private static final String TICKEOS_LAYOUTBLOCK_FILENAME = "tickeos_layoutblock_default";
    private static final String TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME = "tickeos_layoutblock_default_headline";
    private static final String TICKEOS_HEADLINE_APPENDIX = "_headline";
    private static final String TICKEOS_LAYOUT_STRING = "layout";

    /**
     * Retry count passed to ManifestSyncServiceGate while it waits for a running manifest sync
     * before the database load.
     */
    private static final int RETRIES = 50;

    private ProductListRecyclerViewAdapter mProdListAdapter;

    private RecyclerView        mProdListView;
    private TextView            mFooterText;

    private SwipeRefreshLayout  mSwipeRefreshProdListViewLayout;
    private AppCompatTextView   mTvHeadline;
    private FrameLayout         mProductsPanel;
    private ImageView           categoryResourceImageView;
    /**
     * The load task in flight. It is cancelled before a new one starts and in onStop, so a stale
     * task never delivers its result to onProductListLoaded.
     */
    private AsyncTask<?, ?, ?>  mProductListDBTask;

    /**
     * Category whose tree level is shown; null means the top level of the tree is shown.
     */
    private Category mCategory = null;
    /**
     * Last full tree received; each category change filters it again instead of reloading.
     */
    private List<TreeNode> mCategories;
    /**
     * Categories the user has entered, newest on top; it feeds the headline path and back
     * navigation.
     */
    private Deque<Category> categoryIdentifierStack = new ArrayDeque<>();

    private boolean isAnimationReversed = false;
    /**
     * Set on the first step into a category when the fragment started without one. It lets one
     * extra back press return to the top level instead of leaving the fragment.
     */
    private boolean isRoot = false;
    private boolean createdWithoutPredefinedRootCategory = false;
    private ProductEndpointResponse mProductEndpointResponse = null;
    /**
     * Set in onStop because the load task was cancelled and sync events were missed while stopped;
     * onStart then reloads once.
     */
    private boolean mReloadOnStart = false;

    public ProductListFragment() {}

    /**
     * With a response, products come from it instead of the database; pull-to-refresh and the
     * fragment's own back handling are then disabled.
     */
    public ProductListFragment(@NonNull ProductEndpointResponse productEndpointResponse) {
        mProductEndpointResponse = productEndpointResponse;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup containerViewGroup,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_productlist, containerViewGroup, false);
        mProgressbarHorizontal = view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = view.findViewById(R.id.progressbar_text);

        //set pull to refresh view behind main list view
        mSwipeRefreshProdListViewLayout = view.findViewById(R.id.tickeos_swipe_to_refresh_productlist_layout);
        mFooterText = (TextView) view.findViewById(R.id.tickeos_listview_footer);
        categoryResourceImageView = view.findViewById(R.id.category_image_resource_view);
        final Button voucherButton = view.findViewById(R.id.tickeos_product_voucher_button);

        // A category passed in the arguments becomes the start category and the first stack entry.
        Bundle arguments =  this.getArguments();
        String categoryJson = "";
        boolean hasStartCategory = false;
        Category tempCategory = mCategory;
        if (arguments != null) {
            categoryJson = arguments.getString(TickeosLibrary.DATA_PRODUCT_CATEGORY, "");

            if (categoryJson != null) {
                // Parsed only while the stack is empty, so a view recreated with stack entries
                // still held does not push the start category again.
                if (categoryIdentifierStack.isEmpty()) {
                    tempCategory = GsonUtils.getGson().fromJson(categoryJson, Category.class);
                    if (tempCategory != null) {
                        categoryIdentifierStack.push(tempCategory);
                    }
                    // Set even when parsing yields no category; this makes the list animations run
                    // forward.
                    hasStartCategory = true;
                }
            }
        }

        // The voucher entry is offered only when the backend has the voucher feature and lacks the
        // dashboard feature.
        if (BackendManager.getActiveBackend().hasFeatureProductVoucher() && !BackendManager.getActiveBackend().hasFeatureDashboard()) {
            voucherButton.setVisibility(View.VISIBLE);
            voucherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFragment baseFragment = new ProductVoucherFragment();
                    baseFragment.initArguments().putString("origin", "direct");
                    mActivity.getEosFragmentManager().performFragmentTransaction(baseFragment,
                            "ProductVoucherFragment");
                }
            });
        } else {
            voucherButton.setVisibility(View.GONE);
        }

        // The list is built in code and placed inside the backend's layout block, so its frame and
        // headline follow the active backend's layout.
        mProdListView = new RecyclerView(getContext());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mProdListView.setLayoutManager(layoutManager);

        mProductsPanel = view.findViewById(R.id.all_products_panel);
        ViewGroup inflationArea = getInflationAreaInsideLayoutBlockView(mProductsPanel, getHeaderName());
        inflationArea.addView(mProdListView);

        mSwipeRefreshProdListViewLayout.setOnRefreshListener(this);
        mSwipeRefreshProdListViewLayout.setColorSchemeColors(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_primary_color));
        mProdListAdapter = new ProductListRecyclerViewAdapter(this, this);
        // Without a start category the list animations run reversed; with one they run forward.
        reverseAnimations(!hasStartCategory);

        mProdListView.setAdapter(mProdListAdapter);
        mProdListView.setItemAnimator(new DefaultItemAnimator());

        mActivity.setLocalOnBackPressedListener(this);
        loadProducts();
        // The image is shown only for a category read from the arguments. Otherwise the flag set
        // below makes the first step into a category arm isRoot.
        if (tempCategory != null) {
            updateCategoryAndResourceImageView(tempCategory);

            animateCategoryResourceImage();
        } else {
            createdWithoutPredefinedRootCategory = true;
        }

        return view;
    }

    /**
     * Looks up the backend's layout block by resource name and falls back to the default block
     * when the lookup returns 0. It reuses a block already inside the parent, otherwise inflates
     * one and appends it. Then it fills the block's headline and returns the area meant for
     * content.
     */
    private ViewGroup getInflationAreaInsideLayoutBlockView(ViewGroup parentLayout, CharSequence headlineText) {
        final String activeBackendLayoutBlockFilename = BackendManager.getActiveBackend().getLayoutBlockFile();
        int layoutBlockResourceIdentifier = ResourceUtils.getIdentifier(getResources(), activeBackendLayoutBlockFilename, TICKEOS_LAYOUT_STRING);

        if (layoutBlockResourceIdentifier == 0) {
            layoutBlockResourceIdentifier = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_FILENAME, TICKEOS_LAYOUT_STRING);
        }

        //search recursively
        ViewGroup layoutBlockLayout = parentLayout.findViewById(layoutBlockResourceIdentifier);

        if (layoutBlockLayout == null) {
            //find nothing
            layoutBlockLayout = (ViewGroup)LayoutInflater.from(getContext())
                    .inflate(layoutBlockResourceIdentifier, null, false);
            parentLayout.addView(layoutBlockLayout);
        }

        final ViewGroup inflationAreaLayout = layoutBlockLayout.findViewById(R.id.tickeos_layoutblock_inflation_area);

        final ViewGroup headline = layoutBlockLayout.findViewById(R.id.tickeos_layoutblock_headLine);
        insertHeadline(headline, headlineText);

        return inflationAreaLayout;
    }

    /**
     * Builds a root-first path from the stack. Example: push A then push B; the deque iterates B
     * then A, and front insertion gives "B", then " - B", then "A - B". With an empty stack, the
     * current category's name is used, or "" when there is none.
     */
    private CharSequence getHeaderName() {
        String result;

        if (categoryIdentifierStack.isEmpty()) {
            result = (mCategory == null ? "" : mCategory.getName());
        } else {
            boolean first = false;
            StringBuilder categoryStackBuilder = new StringBuilder();
            for (Category pathCategory : categoryIdentifierStack) {
                if (!first) {
                    first = true;
                } else {
                    categoryStackBuilder.insert(0, " - ");
                }
                categoryStackBuilder.insert(0, pathCategory.getName());
            }
            result = categoryStackBuilder.toString();
        }
        return result;
    }

    /**
     * Resolves the headline layout the same way as the block: the backend name plus "_headline",
     * else the default. An existing view is reused, otherwise one is inflated and added first.
     */
    private void insertHeadline(ViewGroup headlineLayout, CharSequence headline) {
        final String activeBackendHeadlineLayoutBlockFilename =
                BackendManager.getActiveBackend().getLayoutBlockFile() + TICKEOS_HEADLINE_APPENDIX;

        int headlineLayoutBlockResourceIdentifier = ResourceUtils.getIdentifier(getResources(), activeBackendHeadlineLayoutBlockFilename, TICKEOS_LAYOUT_STRING);

        if (headlineLayoutBlockResourceIdentifier == 0) {
            headlineLayoutBlockResourceIdentifier = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME, TICKEOS_LAYOUT_STRING);
        }

        //search recursively
        mTvHeadline = headlineLayout.findViewById(headlineLayoutBlockResourceIdentifier);

        if (mTvHeadline == null) {
            //find nothing
            mTvHeadline = (AppCompatTextView)
                    LayoutInflater.from(getContext()).inflate(headlineLayoutBlockResourceIdentifier, null, false);
            headlineLayout.addView(mTvHeadline, 0);
        }

        // Kept hidden here; updateListView shows it once a non-empty level is displayed.
        mTvHeadline.setVisibility(View.GONE);

        if (headline != null) {
            // Text is set only when it contains a visible character, so a blank path leaves the
            // previous text in place.
            if (TextUtils.isGraphic(headline)) {
                mTvHeadline.setText(headline);
            }
        }
    }

    /**
     * Without a response, loads from the database and waits for a running sync; with one, builds
     * the tree from the response.
     */
    private void loadProducts() {
        if (mProductEndpointResponse == null) {
            loadProductsFromDB(true);
        } else {
            loadProductsFromResponse();
        }
    }

    /**
     * Runs synchronously on the caller's thread. The categories JSON is parsed only for its tree;
     * the products attached to the tree come from the held response, and the tree is then filtered
     * by the current timestamp.
     */
    private void loadProductsFromResponse() {
        String categoryTreeString = mProductEndpointResponse.getCategoriesJsonArray();
        ProductEndpointResponse productEndpointResponse = GsonUtils.getGson().fromJson(
                categoryTreeString, ProductEndpointResponse.class);
        List<TreeNode> categoryTree = productEndpointResponse.getCategoryTree();
        categoryTree = CategoryTreeHelper.updateCategoryTree(categoryTree, mProductEndpointResponse.getProducts());
        categoryTree = CategoryTreeHelper.filterProductsBySaleDate(
                categoryTree, ServiceUtils.getCurrentTimestamp());
        mCategories = categoryTree;
        updateListView(categoryTree);
    }

    /**
     * Invoked by the sync gate; the database load runs only when the gate passes true, and it does
     * not wait a second time.
     */
    private void loadProductsFromDBIfTimedOut(boolean timedOut) {
        if (timedOut) {
            loadProductsFromDB(false);
        }
    }

    private void loadProductsFromDB(boolean waitForSyncService) {
        // If a sync is running, loading is deferred to the gate, which polls the accessor below up
        // to RETRIES times. Otherwise any earlier task is cancelled and a new one is started with
        // the application context.
        if (waitForSyncService && getActivity() != null && ManifestSyncService.isRunning(getActivity())) {

            new ManifestSyncServiceGate().waitForManifestSyncService(new ManifestSyncServiceStatusAccessor() {
                @Override
                public boolean isRunning() {
                    // Reports not running once the fragment has no activity.
                    if(getActivity() != null){
                        return ManifestSyncService.isRunning(getActivity());
                    }
                    return false;
                }
            }, RETRIES, this::loadProductsFromDBIfTimedOut);
        } else {
            if (mProductListDBTask != null) {
                mProductListDBTask.cancel(true);
            }
            if (getContext() != null) {
                mProductListDBTask = new ProductListDBTask(this, getContext().getApplicationContext()).execute();
            }
        }
    }

    /**
     * Starts a product sync. On success it clears the list, shows sync progress, sets forward
     * animations and fades out the image, panel and headline; onProductSyncFinished refills the
     * list. On failure it only stops the refresh spinner.
     */
    private void startSync() {
        final boolean syncStatus = TickeosLibraryInternal.syncProducts(getActivity(), false, true);

        if (syncStatus) {
            mProdListAdapter.clearList();
            updateSyncStatus(true);
            reverseAnimations(false);
            hideCategoryResourceImage();
        } else if (mSwipeRefreshProdListViewLayout != null) {
            mSwipeRefreshProdListViewLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TickeosLibraryInternal.addProductSyncEventListener(this);

        // The progress bar mirrors whether a manifest sync is running right now.
        updateSyncStatus(getActivity() == null ? false : ManifestSyncService.isRunning(this.getActivity()));
        if (mReloadOnStart) {
            mReloadOnStart = false;
            // Response-backed lists are rebuilt in onCreateView and have no task to reload.
            if (mProductEndpointResponse == null) {
                loadProductsFromDB(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mProductListDBTask != null) {
            mProductListDBTask.cancel(true);
        }
        TickeosLibraryInternal.removeProductSyncEventListener(this);
        mReloadOnStart = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.getTracker().trackPageEvent(getActivity(), getString(R.string.tickeos_tracking_view_product_list));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.productlist, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onProductSyncFailed(int errorCode) {
        updateSyncStatus(false);
        hideProgressBar();
    }

    @Override
    public void onProductSyncFinished() {
        updateSyncStatus(false);

        // The sync has ended, so the database is read at once without waiting on the gate.
        if (mProductEndpointResponse == null) {
            loadProductsFromDB(false);
        }
    }

    /**
     * The stored sync time is shifted by the current wall clock minus uptime, treating it as an
     * uptime-based value. Example: stored 5,000, uptime 10,000 and wall clock 1,000,000 give
     * 995,000. The text is formatted as day.month.year followed by hours:minutes.
     */
    private String getUpdatedAtString() {
        Calendar calendar = Calendar.getInstance();
        if (getActivity() != null) {
            final long lastSyncTime = ServiceUtils.getLastManifestSyncDate(getActivity().getApplicationContext());
            // Calculate a reference timestamp from the uptime of the system
            final long lastSyncTimeMillis = lastSyncTime + System.currentTimeMillis() - SystemClock.uptimeMillis();

            // Test whether the "time" is legitimate. This could be wrong if the system was just rebooted.
            if (lastSyncTimeMillis >= 0L) {
                calendar.setTimeInMillis(lastSyncTimeMillis);
                return getResources().getString(R.string.last_updated_at)
                        + String.format(Locale.getDefault(), " %td.%tm.%tY %tR", calendar, calendar, calendar, calendar);
            } else {
                // "Never Updated"
                return getResources().getString(R.string.never_updated);
            }
        } else {
            return getResources().getString(R.string.never_updated);
        }
    }

    @Override
    public void setLoading() {
        showProgressBar(R.string.progress_productlist_load);
    }

    /**
     * Posted through runOnUiThread; the context is checked again because the fragment may detach
     * before the runnable runs. The list is hidden while the bar shows.
     */
    private void showProgressBar(final int progressTextRessource) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    updateProgressBar(true, getString(progressTextRessource));

                    if (mProdListView != null) {
                        mProdListView.setVisibility(View.GONE);
                    }

                    if (mSwipeRefreshProdListViewLayout != null) {
                        mSwipeRefreshProdListViewLayout.setRefreshing(true);
                    }
                }
            }
        });
    }

    private void hideProgressBar() {
        updateProgressBar(false, "");
        if (mProdListView != null) {
            mProdListView.setVisibility(View.VISIBLE);
        }
        if (mSwipeRefreshProdListViewLayout != null) {
            mSwipeRefreshProdListViewLayout.setRefreshing(false);
        }
    }

    private void updateSyncStatus(boolean isSyncRunning) {
        // Skipped while the fragment is not visible, since the footer and progress views are
        // updated directly.
        if (!this.isVisible()) {
            return;
        }

        updateProgressBar(isSyncRunning, "");
        mFooterText.setText(getUpdatedAtString());
    }

    @Override
    protected String getInlineMessageType() {
        return "inline_dashboard";
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts a sync only for database-backed lists; for response-backed lists
        // it just stops the spinner.
        if (mProductEndpointResponse == null) {
            startSync();
        } else {
            if (mSwipeRefreshProdListViewLayout != null) {
                mSwipeRefreshProdListViewLayout.setRefreshing(false);
            }
        }
    }

    /**
     * The flag picks the slide direction in animateCategoryResourceImage: reversed slides in from
     * the left, as after a back press; forward slides in from the right.
     */
    private void reverseAnimations(boolean reverse) {
        mProdListAdapter.setReversed(reverse);
        isAnimationReversed = reverse;
    }

    // ProductClickCallback Starts
    @Override
    public void onProductClicked(ProductTreeNode product) {
        TickeosActivity tickeosActivity = (TickeosActivity)getActivity();
        if (tickeosActivity != null) {
            final String productListListItemString = getString(R.string.tickeos_tracking_product_list_listitem_product);
            ProductClickedHandler.onProductClicked(product, tickeosActivity, productListListItemString);
        }
    }
    // ProductClickCallback Ends

    @Override
    public void onProductListLoaded(@NonNull List<TreeNode> treeNodes) {
        mCategories = treeNodes;
        updateListView(treeNodes);
        ApplicationShortcutHandler.updateProductListShortcut(getContext());
    }

    /**
     * Filters the tree to the current category's level, then picks one of three cases. If the
     * level is empty while a manifest sync runs, sync progress is shown. If it is non-empty, it is
     * shown with the panel, the headline path and the category image. Otherwise, for an empty or
     * null level, only the progress bar is hidden.
     */
    private void updateListView(@NonNull List<TreeNode> treeNodes) {
        List<TreeNode> treeNodesToDisplay = treeNodes;
        if (mCategory != null) {
            treeNodesToDisplay = CategoryTreeHelper.getTreeLevel(treeNodes, mCategory.getIdentifier());
        }

        if (treeNodesToDisplay != null && treeNodesToDisplay.isEmpty()
                && mActivity != null && ManifestSyncService.isRunning(mActivity)) {
            showProgressBar(R.string.progress_productlist_sync);
        } else if (treeNodesToDisplay != null && !treeNodesToDisplay.isEmpty()) {
            hideProgressBar();
            animateCategoryResourceImage();

            if (mProdListAdapter != null) {
                mProdListAdapter.setCategoryTreeLevel(treeNodesToDisplay);
            }

            if (mProductsPanel != null) {
                mProductsPanel.setVisibility(View.VISIBLE);
            }

            if (mTvHeadline != null && !treeNodesToDisplay.isEmpty()) {
                mTvHeadline.setVisibility(View.VISIBLE);
                mTvHeadline.setText(getHeaderName());
            }
        } else {
            hideProgressBar();
        }
    }

    public void setTitle(String title) {
        if (getNavigationController() != null) {
            getNavigationController().setHeadline(title);
        }
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().hide();
        if (mProductEndpointResponse == null) {
            getNavigationController().setHeadline(R.string.headline_tickets);
        } else {
            getNavigationController().setHeadline(R.string.headline_season_ticket_management_add);
        }
        getNavigationController().hideDivider();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * One fade-out is shared by the image, panel and headline. All three are hidden as the
     * animation starts and their animations are cleared at its end.
     */
    private void hideCategoryResourceImage() {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200L);
        fadeOut.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
                mTvHeadline.setVisibility(View.GONE);
                categoryResourceImageView.setVisibility(View.GONE);
                mProductsPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                categoryResourceImageView.clearAnimation();
                mProductsPanel.clearAnimation();
                mTvHeadline.clearAnimation();
            }
        });
        categoryResourceImageView.startAnimation(fadeOut);
        mProductsPanel.startAnimation(fadeOut);
        mTvHeadline.startAnimation(fadeOut);
    }

    /**
     * Acts only when the current category has an image resource. The image is made visible, the
     * headline path is refreshed, and the image and panel slide in together.
     */
    private void animateCategoryResourceImage() {
        if (mCategory != null) {
            ResourceIdentifier resourceIdentifier = mCategory.getResourceIdentifier();
            if (resourceIdentifier == null || !resourceIdentifier.isImage()) {
                return;
            }

            if (categoryResourceImageView != null && mTvHeadline != null && mProductsPanel != null) {
                categoryResourceImageView.setVisibility(View.VISIBLE);
                mTvHeadline.setText(getHeaderName());

                Animation animation;

                if (isAnimationReversed) {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.list_element_slide_in_left);
                } else {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.list_element_slide_in_right);
                }

                categoryResourceImageView.startAnimation(animation);
                mProductsPanel.startAnimation(animation);
            }
        }
    }

    @Override
    public void updateCategoryLevel(Category productCategory, boolean up) {
        reverseAnimations(false);
        if (createdWithoutPredefinedRootCategory) {
            isRoot = true;
        }
        if (up) {
            mActivity.unsetLocalOnBackPressedListener(this);
        } else {
            updateCategoryAndResourceImageView(productCategory);
            categoryIdentifierStack.push(productCategory);
            updateListView(mCategories);
        }
    }

    /**
     * Makes the category current and sets its image, or hides the image view when the category has
     * no image resource; showing the view again is left to animateCategoryResourceImage.
     */
    private void updateCategoryAndResourceImageView(@NonNull Category productCategory) {
        mCategory = productCategory;

        ResourceIdentifier resourceIdentifier = productCategory.getResourceIdentifier();
        if (categoryResourceImageView != null) {
            if (resourceIdentifier != null && resourceIdentifier.isImage()) {
                Drawable productCategoryIcon = TickeosLibraryInternal.getDrawableByIdentifier(getContext(),
                        resourceIdentifier.getPath());
                categoryResourceImageView.setImageDrawable(productCategoryIcon);
            } else {
                categoryResourceImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when it handled back and false to let the activity handle it. Example, started
     * without a category: entering A then B gives a stack of B over A. Back pops B and shows A;
     * the next back pops A, finds the stack empty with isRoot set, and shows the top level. A
     * further back returns false.
     */
    @Override
    public boolean onBackPressed() {
        // Response-backed lists never handle back themselves.
        if (mProductEndpointResponse != null) {
            return false;
        }
        reverseAnimations(true);
        if (!categoryIdentifierStack.isEmpty()) {
            categoryIdentifierStack.pop();
        }

        if (categoryIdentifierStack.isEmpty()) {
            // isRoot allows only one return to the top level; after it is cleared, the next back
            // press with an empty stack leaves the fragment.
            if (isRoot) {
                isRoot = false;
                mCategory = null;
                updateListView(mCategories);
            } else {
                return false;
            }
        } else {
            // The category now on top becomes current again, and its level is taken from the
            // stored tree without reloading.
            updateCategoryAndResourceImageView(categoryIdentifierStack.peek());
            updateListView(mCategories);
        }

        return true;
    }
}
