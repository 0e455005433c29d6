/*
 * Shows a document message as a single underlined link built from its title, and opens the
 * document's URL with an ACTION_VIEW intent on tap. The title becomes HTML through a string
 * resource. On Android N and later the newer fromHtml overload is used, and the deprecated one is
 * used before that. The click listener sits on the link view only, not on the whole row.
 */
package com.garberen.android.ui.messages.adapter

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.View
import com.garberen.android.model.messagable.DocumentMessagable
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.messagable_document.view.*

class DocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(document: DocumentMessagable) {
        // The title, escaped, is put into the underlined string resource and read as HTML so the
        // link is drawn underlined.
        val linkText = itemView.context.getString(R.string.underlined, TextUtils.htmlEncode(document.title))
        itemView.messagableDocumentLinkView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(linkText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(linkText)
        }
        itemView.messagableDocumentLinkView.setOnClickListener(DocumentClickListener(itemView, document))
    }

    private class DocumentClickListener(private val itemView: View,
                                        private val messagable: DocumentMessagable) : View.OnClickListener {
        override fun onClick(view: View) {
            val documentUrl = messagable.url
            // Only web links are opened in a browser.
            if (documentUrl.startsWith("http://") || documentUrl.startsWith("https://")) {
                itemView.context.startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(documentUrl) })
            }
        }
    }

}
