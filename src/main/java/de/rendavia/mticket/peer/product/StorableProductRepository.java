/*
 * Serves products, the category tree and the whole product endpoint response from one response
 * fetched over HTTP and kept in static fields that every instance shares for ten minutes. Each
 * public getter first checks for a cached response that is younger than the limit and, if there is
 * one, answers from it synchronously. Otherwise it starts a request, and the listener passes the
 * outcome to handleRequestResult, which either refreshes the cache or reports an error to the
 * callback. Only after a successful refresh does the listener read the newly cached response and
 * hand the derived value to the callback.
 */
package de.rendavia.mticket.peer.product;

import android.content.Context;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.request.product.ProductStorableRequest;
import de.rendavia.ticketkauf.service.RequestResult;
import de.rendavia.ticketkauf.service.HttpRequestTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StorableProductRepository implements ProductRepository {
    /**
     * Cache lifetime in milliseconds: 1000 * 60 * 10 = 600000.
     */
    private static final long MAX_CACHE_TIME = 1000 * 60 * 10; // 10 min
    /**
     * Static, so the cached response and its timestamp are shared by all repository instances;
     * updateCache writes both together.
     */
    private static ProductEndpointResponse sProductResponse;
    private static Date sCacheDate;
    private Context mContext;

    public StorableProductRepository(Context context) {
        mContext = context;
    }

    /**
     * Starts an asynchronous fetch with a new request object built from the stored context; the
     * outcome reaches the given listener, and nothing is returned here.
     */
    private void executeRequest(HttpRequestTask.RequestListener<ProductEndpointResponse> callback) {
        new HttpRequestTask<ProductEndpointResponse>(callback).execute(new ProductStorableRequest(mContext));
    }

    /**
     * Linear scan over the cached products, comparing identifiers with equals; returns the first
     * match, or null when none matches. Needs sProductResponse to be set, which every caller
     * ensures by checking it or refreshing it first.
     */
    private BaseProduct findProduct(ProductIdentifier productIdentifier) { // TODO optimize
        for (BaseProduct baseProduct : sProductResponse.getProducts()) {
            if (baseProduct.getProductIdentifier().equals(productIdentifier)) {
                return baseProduct;
            }
        }

        return null;
    }

    private List<BaseProduct> findProducts(List<ProductIdentifier> productIdentifiers) { // TODO optimize
        // The result keeps the size and order of the input, and an unmatched identifier leaves
        // null at its position; for example [a, x, b] with x unknown gives [A, null, B].
        List<BaseProduct> products = new ArrayList<>(productIdentifiers.size());
        for (ProductIdentifier productIdentifier : productIdentifiers) {
            products.add(findProduct(productIdentifier));
        }

        return products;
    }

    /**
     * Both the matching name and the role must be equal. A null matching name or role only equals
     * another null value.
     */
    private List<BaseProduct> findProductsByMatchingName(String matchingName, String vuRole) {
        // Stays empty when no cached product matches both values.
        List<BaseProduct> products = new ArrayList<>();
        for (BaseProduct baseProduct : sProductResponse.getProducts()) {
            if (equalsNullable(baseProduct.getTicketMatchingName(), matchingName) && equalsNullable(baseProduct.getVURole(), vuRole)) {
                products.add(baseProduct);
            }
        }

        return products;
    }

    /**
     * Null-aware equality: (null, null) is true, (null, "x") and ("x", null) are false, and
     * otherwise String.equals decides.
     */
    private static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns true only when a response is present with status 200, after storing its data as the
     * new cache; the callback is not called in that case, so the caller delivers the value.
     * Otherwise it reports that status, or an UNKNOWN_ERROR status when there is no response at
     * all, and returns false so the caller delivers nothing more.
     */
    private boolean handleRequestResult(RequestResult<ProductEndpointResponse> requestResult, ProductRepositoryCallback<?> callback) {
        if (requestResult.getResponse() != null) {
            if (requestResult.getResponse().getHttpResponseStatus().getStatusCode() == HttpURLConnection.HTTP_OK) {
                updateCache(requestResult.getData());
                return true;
            } else {
                callback.onProductError(requestResult.getResponse().getHttpResponseStatus());
                return false;
            }
        } else {
            callback.onProductError(new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR));
            return false;
        }
    }

    private static boolean isCacheUpToDate() {
        if (sCacheDate == null) return false;
        // The cache is fresh while the timestamp plus 600000 ms is still later than now; if it was
        // cached at t = 1000, the check passes while the current time is below 601000.
        return sCacheDate.getTime() + MAX_CACHE_TIME > System.currentTimeMillis();
    }

    private static void updateCache(ProductEndpointResponse response) {
        // The timestamp and the response are replaced together, so the age check always refers to
        // the response in use.
        sCacheDate = new Date();
        sProductResponse = response;
    }

    @Override
    public void getCategoryTree(final ProductRepositoryCallback<List<TreeNode>> callback) {
        // Both conditions are checked because isCacheUpToDate looks only at the timestamp. A hit
        // answers before this method returns, while a miss answers later from the request
        // listener.
        if (sProductResponse != null && isCacheUpToDate()) {
            callback.onProductLoaded(sProductResponse.getCategoryTree());
        } else {
            executeRequest(new HttpRequestTask.RequestListener<ProductEndpointResponse>() {
                @Override
                public void onRequestResult(RequestResult<ProductEndpointResponse> requestResult) {
                    if (handleRequestResult(requestResult, callback)) {
                        // The tree is read from the freshly stored static response, not from
                        // requestResult.
                        callback.onProductLoaded(sProductResponse.getCategoryTree());
                    }
                }

                @Override
                public void onAuthRequired() {
                }
            });
        }
    }

    @Override
    public void getProduct(final ProductIdentifier productIdentifier, final ProductRepositoryCallback<BaseProduct> callback) {
        if (sProductResponse != null && isCacheUpToDate()) {
            // Delivers null when the identifier is not among the cached products.
            callback.onProductLoaded(findProduct(productIdentifier));
        } else {
            executeRequest(new HttpRequestTask.RequestListener<ProductEndpointResponse>() {
                @Override
                public void onRequestResult(RequestResult<ProductEndpointResponse> requestResult) {
                    if (handleRequestResult(requestResult, callback)) {
                        callback.onProductLoaded(findProduct(productIdentifier));
                    }
                }

                @Override
                public void onAuthRequired() {
                }
            });
        }
    }

    @Override
    public void getProductEndpointResponse(final ProductRepositoryCallback<ProductEndpointResponse> callback) {
        if (sProductResponse != null && isCacheUpToDate()) {
            // Hands out the cached response object itself.
            callback.onProductLoaded(sProductResponse);
        } else {
            executeRequest(new HttpRequestTask.RequestListener<ProductEndpointResponse>() {
                @Override
                public void onRequestResult(RequestResult<ProductEndpointResponse> requestResult) {
                    if (handleRequestResult(requestResult, callback)) {
                        callback.onProductLoaded(sProductResponse);
                    }
                }

                @Override
                public void onAuthRequired() {
                }
            });
        }
    }

    @Override
    public void getProducts(final ProductRepositoryCallback<List<BaseProduct>> callback) {
        if (sProductResponse != null && isCacheUpToDate()) {
            callback.onProductLoaded(sProductResponse.getProducts());
        } else {
            executeRequest(new HttpRequestTask.RequestListener<ProductEndpointResponse>() {
                @Override
                public void onRequestResult(RequestResult<ProductEndpointResponse> requestResult) {
                    if (handleRequestResult(requestResult, callback)) {
                        callback.onProductLoaded(sProductResponse.getProducts());
                    }
                }

                @Override
                public void onAuthRequired() {
                }
            });
        }
    }

    @Override
    public void getProductsByMatchingName(final String matchingName, final String vuRole, final ProductRepositoryCallback<List<BaseProduct>> callback) {
        if (sProductResponse != null && isCacheUpToDate()) {
            // A product matches only if both its matching name and its role equal the arguments
            // under equalsNullable.
            callback.onProductLoaded(findProductsByMatchingName(matchingName, vuRole));
        } else {
            executeRequest(new HttpRequestTask.RequestListener<ProductEndpointResponse>() {
                @Override
                public void onRequestResult(RequestResult<ProductEndpointResponse> requestResult) {
                    if (handleRequestResult(requestResult, callback)) {
                        callback.onProductLoaded(findProductsByMatchingName(matchingName, vuRole));
                    }
                }

                @Override
                public void onAuthRequired() {
                }
            });
        }
    }

    @Override
    public void getProducts(final List<ProductIdentifier> products, final ProductRepositoryCallback<List<BaseProduct>> callback) {
        // Each cache miss issues its own request, even if another one is already running, and the
        // request that finishes last overwrites the shared cache.
        if (sProductResponse != null && isCacheUpToDate()) {
            callback.onProductLoaded(findProducts(products));
        } else {
            executeRequest(new HttpRequestTask.RequestListener<ProductEndpointResponse>() {
                @Override
                public void onRequestResult(RequestResult<ProductEndpointResponse> requestResult) {
                    if (handleRequestResult(requestResult, callback)) {
                        callback.onProductLoaded(findProducts(products));
                    }
                }

                @Override
                public void onAuthRequired() {
                }
            });
        }
    }
}
