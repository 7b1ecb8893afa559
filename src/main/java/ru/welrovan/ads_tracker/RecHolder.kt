/*
 * Fills one recycled row with an ad: its text fields, a Picasso image, a call button, a preserve
 * toggle, prices, and a tap that opens the ad page. The toggle changes the same AdItem that the
 * adapter holds and writes it back with upsertAd, so the list and the database agree. Holders are
 * reused across positions, so every bind sets each optional view visible or invisible and assigns
 * every listener again, and nothing carries over from a previous ad.
 */
package ru.welrovan.ads_tracker

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class RecHolder(view: View): RecyclerView.ViewHolder(view) {
    fun bind(item: AdItem) {

        /**
         * Title
         */
        val vTitle: TextView = itemView.findViewById(R.id.item_title)
        vTitle.text = item.title


        /**
         * Image
         */
        val vImage: ImageView = itemView.findViewById(R.id.item_image)
        // Loading is asynchronous, and Picasso ties the request to vImage, so a rebind with
        // another URL replaces the pending load.
        Picasso.get().load(item.image).into(vImage)

        /**
         * Description
         */
        val vDescription: TextView = itemView.findViewById(R.id.item_description)
        vDescription.text = item.description

        /**
         * Date
         */
        val vDate: TextView = itemView.findViewById(R.id.item_date)
        // A null ts gives an empty prefix, so only date shows. Otherwise the formatted time is
        // placed directly before date, with no separator.
        vDate.text = "${item.ts?.let { getTimeForView(it) } ?: ""}${item.date}"

        /**
         * Phone
         */
        val vPhone: Button = itemView.findViewById(R.id.item_phone)
        if (item.phone != null) {
            vPhone.visibility = View.VISIBLE
            vPhone.text = item.phone
            vPhone.setOnClickListener {
                // ACTION_CALL dials at once and needs the CALL_PHONE permission; without it no call is made.
                val permission = ContextCompat.checkSelfPermission(vPhone.context, android.Manifest.permission.CALL_PHONE)
                if (permission != PackageManager.PERMISSION_GRANTED) return@setOnClickListener
                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:${item.phone}")
                vPhone.context.startActivity(callIntent)
            }
        } else {
            // INVISIBLE, not GONE, keeps the button's space, so the row layout does not shift
            // between ads.
            vPhone.visibility = View.INVISIBLE
        }

        /**
         * Preserve
         */
        val vPreserve: Button = itemView.findViewById(R.id.item_preserve)
        if (item.preserve == 1) {
            vPreserve.setBackgroundColor(
                ContextCompat.getColor(itemView.context, R.color.green_500)
            )
        } else {
            vPreserve.setBackgroundColor(Color.GRAY)
        }
        // Flips the flag on the captured item and changes the color at once, then upserts the
        // whole row by id. Because item is the adapter's own object, a later rebind shows the new
        // state.
        vPreserve.setOnClickListener {
            val db = getDB(itemView.context)
            val dao = db.adsDao()
            if (item.preserve == 0) {
                item.preserve = 1
                vPreserve.setBackgroundColor(
                    ContextCompat.getColor(itemView.context, R.color.green_500)
                )
            } else {
                item.preserve = 0
                vPreserve.setBackgroundColor(Color.GRAY)
            }
            // This write runs on the main thread, which getDB permits through
            // allowMainThreadQueries.
            dao.upsertAd(item)
        }

        /**
         * Price and old price
         */
        val vPrice: TextView = itemView.findViewById(R.id.item_price)
        if (item.price != null) {
            vPrice.visibility = View.VISIBLE
            // For example, a price of 1500 shows as "1500 p.".
            vPrice.text = "${item.price} p."
        } else {
            vPrice.visibility = View.INVISIBLE
        }

        val vPriceOld: TextView = itemView.findViewById(R.id.item_price_old)
        if (item.old_price != null) {
            vPriceOld.visibility = View.VISIBLE
            vPriceOld.text = "${item.old_price} p."
            vPriceOld.paintFlags = vPriceOld.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            vPriceOld.visibility = View.INVISIBLE
        }

        /**
         * Open ad page on click in item
         */
        val listenerOpenAd = {
            val clickedItemUrl = item.url
            val mobileUrl = clickedItemUrl.replace("//www.avito.ru", "//m.avito.ru")
            vImage.context.startActivity(openUrlIntent(mobileUrl))
        }
        itemView.setOnClickListener {
            listenerOpenAd()
        }
    }
}
