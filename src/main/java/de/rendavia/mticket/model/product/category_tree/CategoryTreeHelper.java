/*
 * Static, recursive queries over a category tree whose nodes are either CategoryTreeNode, holding
 * child nodes, or ProductTreeNode leaves. Searches walk depth-first in list order and return the
 * first match, while collectors gather from the whole tree. getTreeNodes parses a tree from JSON,
 * and updateCategoryTree attaches BaseProduct objects to the leaves in place.
 * filterProductsBySaleDate builds a filtered copy that relies on those attached products. Nodes of
 * any other TreeNode type are skipped by every method.
 */
package de.rendavia.mticket.model.product.category_tree;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier;

import java.util.ArrayList;
import java.util.List;

public class CategoryTreeHelper  {

    private static final String TAG = CategoryTreeHelper.class.getSimpleName();

    private CategoryTreeHelper() { }

    /**
     * Builds a new tree that keeps a product leaf only if its attached BaseProduct exists and is
     * in sale range for saleDate. Category nodes are always kept, so a category whose products all
     * fail survives with no items. Kept leaves are the same objects, not copies. Example: a
     * category holding A (in range) and B (no BaseProduct) becomes a copy holding only A.
     */
    public static List<TreeNode> filterProductsBySaleDate(@NonNull List<TreeNode> treeNodeList, long saleDate) {
        List<TreeNode> result = new ArrayList<>();
        for (TreeNode treeNode : treeNodeList) {
            if (treeNode instanceof ProductTreeNode) {
                ProductTreeNode productTreeNode = (ProductTreeNode) treeNode;
                if (productTreeNode.getBaseProduct() != null && productTreeNode.getBaseProduct().isProductInSaleDateRange(saleDate)) {
                    result.add(treeNode);
                }
            } else if (treeNode instanceof CategoryTreeNode ) {
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) treeNode;
                // A fresh node is needed because addItems appends rather than replaces.
                CategoryTreeNode categoryTreeNodeCopy = new CategoryTreeNode(categoryTreeNode.getCategory());
                categoryTreeNodeCopy.addItems(CategoryTreeHelper.filterProductsBySaleDate(categoryTreeNode.getItems(), saleDate));
                result.add(categoryTreeNodeCopy);
            }
        }
        return result;
    }

    /**
     * Collects every category in pre-order, a parent before its descendants.
     */
    public static List<Category> getAllCategories(List<TreeNode> treeNodeList) {
        List<Category> categories = new ArrayList<>();
        for (TreeNode node : treeNodeList ) {
            if (node instanceof CategoryTreeNode) {
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) node;
                categories.add(categoryTreeNode.getCategory());
                categories.addAll(CategoryTreeHelper.getAllCategories(categoryTreeNode.getItems()));
            }
        }
        return categories;
    }

    /**
     * Collects the identifiers of product leaves at every depth; a product listed under two
     * categories appears twice.
     */
    public static List<ProductIdentifier> getAllProductIdentifiersFromTree(List<TreeNode> nodeList) {
        List<ProductIdentifier> result = new ArrayList<>();
        for (TreeNode node : nodeList) {
            if (node instanceof CategoryTreeNode) {
                result.addAll(getAllProductIdentifiersFromTree(((CategoryTreeNode) node).getItems()));
            } else if (node instanceof ProductTreeNode) {
                result.add(((ProductTreeNode) node).getProductIdentifier());
            }
        }
        return result;
    }

    /**
     * Reads the identifier from baseProduct, so a null product throws a NullPointerException.
     */
    public static List<Category> getCategoriesOfProduct(List<TreeNode> treeNodeList, BaseProduct baseProduct) {
        return getCategoriesOfProduct(treeNodeList, baseProduct.getProductIdentifier());
    }

    /**
     * Returns the first category whose identifier equals searchIdentifier, checking each node
     * before its subtree, or null if none matches. Once hasCategory finds the identifier below a
     * node, the search descends into that subtree only.
     */
    public static Category getCategory(@NonNull List<TreeNode> treeNodeList, @NonNull CategoryIdentifier searchIdentifier) {
        for (TreeNode node : treeNodeList) {
            if (node instanceof CategoryTreeNode) {
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) node;

                CategoryIdentifier nodeIdentifier = categoryTreeNode.getCategory().getIdentifier();
                if (nodeIdentifier.equals(searchIdentifier)) {
                    return categoryTreeNode.getCategory();
                }
                if (hasCategory(categoryTreeNode.getItems(), searchIdentifier)) {
                    return CategoryTreeHelper.getCategory(categoryTreeNode.getItems(), searchIdentifier);
                }
            }
        }
        return null;
    }

    /**
     * Returns the child list of the first category matching searchIdentifier, or an empty list for
     * null input or no match. A nested match with no items also comes back empty, so the search
     * goes on to later siblings; an empty result can mean either case.
     */
    public static List<TreeNode> getTreeLevel(List<TreeNode> treeNodeList, CategoryIdentifier searchIdentifier) {
        if (treeNodeList == null) return new ArrayList<>();

        for (TreeNode node : treeNodeList) {
            if (node instanceof CategoryTreeNode) {
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) node;
                if (categoryTreeNode.getCategory().getIdentifier().equals(searchIdentifier)) {
                    // The node's own list is returned, not a copy, so changes by the caller alter
                    // the tree.
                    return categoryTreeNode.getItems();
                } else {
                    List<TreeNode> fromItems = getTreeLevel(categoryTreeNode.getItems(), searchIdentifier);
                    if (!fromItems.isEmpty()) {
                        return fromItems;
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Empty JSON returns an empty list without parsing; malformed JSON is logged and also yields
     * an empty list, so a JsonSyntaxException does not reach the caller.
     */
    public static List<TreeNode> getTreeNodes(@NonNull String json) {
        if (json.equals("")) return new ArrayList<>();

        try {
            return GsonUtils.getGson().fromJson(json, GsonUtils.treeListType);
        } catch (JsonSyntaxException e) {
            LogCat.e(TAG, e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Checks each category before its subtree and stops at the first match.
     */
    public static boolean hasCategory(@NonNull List<TreeNode> treeNodeList, @NonNull CategoryIdentifier searchIdentifier) {
        for (TreeNode node : treeNodeList) {
            if (node instanceof CategoryTreeNode) {
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) node;
                if (categoryTreeNode.getCategory().getIdentifier().equals(searchIdentifier)) {
                    return true;
                } else if (hasCategory(categoryTreeNode.getItems(), searchIdentifier)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks product leaves at every depth, stopping at the first leaf whose identifier equals
     * searchIdentifier.
     */
    public static boolean hasProduct(@NonNull List<TreeNode> treeNodeList, @NonNull ProductIdentifier searchIdentifier) {
        for (TreeNode node : treeNodeList) {
            if (node instanceof ProductTreeNode) {
                ProductTreeNode productTreeNode = (ProductTreeNode) node;

                ProductIdentifier nodeIdentifier = productTreeNode.getProductIdentifier();
                if (nodeIdentifier.equals(searchIdentifier)) {
                    return true;
                }
            } else if (node instanceof CategoryTreeNode) {
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) node;
                if (hasProduct(categoryTreeNode.getItems(), searchIdentifier)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mutates the given tree in place and returns the same list. Each product leaf gets the
     * BaseProduct with an equal identifier. If several match, the last one in baseProductList
     * wins, and leaves with no match keep any product they already had.
     */
    @NonNull
    public static List<TreeNode> updateCategoryTree(@NonNull List<TreeNode> treeNodeList, @NonNull List<BaseProduct> baseProductList) {
        for (TreeNode node : treeNodeList) {
            if (node instanceof CategoryTreeNode) {
                updateCategoryTree(((CategoryTreeNode) node).getItems(), baseProductList);
            } else if (node instanceof ProductTreeNode) {
                ProductTreeNode treeNode = (ProductTreeNode) node;

                final ProductIdentifier nodeId = treeNode.getProductIdentifier();
                for (BaseProduct baseProduct : baseProductList) {
                    if (nodeId.equals(baseProduct.getProductIdentifier())) {
                        treeNode.setBaseProduct(baseProduct);
                    }
                }
            }
        }
        return treeNodeList;
    }

    /**
     * Collects the parent category of each matching leaf: a product listed in two categories
     * yields both, and one at the top level yields none.
     */
    public static List<Category> getCategoriesOfProduct(List<TreeNode> treeNodeList, ProductIdentifier productIdentifier) {
        return getCategoriesOfProduct(treeNodeList, null, productIdentifier);
    }

    /**
     * parentNode is the category owning treeNodeList, null at the top level. Only the immediate
     * parent is added, so a product in C2 under C1 gives [C2].
     */
    private static List<Category> getCategoriesOfProduct(List<TreeNode> treeNodeList,
                                                         CategoryTreeNode parentNode,
                                                         ProductIdentifier searchIdentifier) {
        List<Category> categories = new ArrayList<>();
        if (treeNodeList == null || treeNodeList.isEmpty()) return categories;
        for (TreeNode node : treeNodeList) {
            if (node instanceof CategoryTreeNode) {
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) node;
                categories.addAll(getCategoriesOfProduct(categoryTreeNode.getItems(), categoryTreeNode, searchIdentifier));
            } else if (node instanceof ProductTreeNode) {
                ProductTreeNode productTreeNode = (ProductTreeNode) node;

                ProductIdentifier nodeIdentifier = productTreeNode.getProductIdentifier();
                if (nodeIdentifier.equals(searchIdentifier) && parentNode != null) {
                    categories.add(parentNode.getCategory());
                }
            }
        }
        return categories;
    }
}
