package com.melvovan.privatefinance

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** The home-screen widget: its three buttons open MainActivity's composer in their quick mode. */
class FinanceWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = RemoteViews(context.packageName, R.layout.finance_widget)
        listOf(
            R.id.widget_expense to MainActivity.ACTION_QUICK_EXPENSE,
            R.id.widget_income to MainActivity.ACTION_QUICK_INCOME,
            R.id.widget_voice to MainActivity.ACTION_QUICK_VOICE,
        ).forEachIndexed { requestCode, (button, action) ->
            val intent = Intent(action).setClass(context, MainActivity::class.java)
            views.setOnClickPendingIntent(button, PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE))
        }
        appWidgetIds.forEach { manager.updateAppWidget(it, views) }
    }
}
