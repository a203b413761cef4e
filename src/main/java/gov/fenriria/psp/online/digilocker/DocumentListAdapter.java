/*
 * Shows each document as a row with its type, its description and a delete icon, and only the
 * first row shows the column header. The list passed in is held by reference, so the row count and
 * the bound data follow that list. The constructor casts the context to DeleteListener, so the
 * hosting activity must implement it. A tap on a row's delete icon reports that row's current
 * position to that listener.
 */
package gov.fenriria.psp.online.digilocker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import gov.fenriria.psp.R;

import java.util.ArrayList;

import unnamed.DocumentItem;

public class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.DocumentViewHolder> {

    /**
     * The hosting context, which also serves as the delete listener.
     */
    public Context                      context;
    public ArrayList<DocumentItem>      documents;
    public DeleteListener               listener;

    public interface DeleteListener {
        void onItemDelete(Object... arguments);
    }

    public static class DocumentViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout headerLayout;
        public TextView         docTypeText;
        public TextView         docDescText;
        public ImageView        deleteIcon;

        public DocumentViewHolder(@NonNull View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.doc_header);
            docTypeText = itemView.findViewById(R.id.doc_type_val);
            docDescText = itemView.findViewById(R.id.doc_desc_val);
            deleteIcon = itemView.findViewById(R.id.doc_delete_val);
        }
    }

    public DocumentListAdapter(Context context, ArrayList<DocumentItem> documents1) {
        this.context = context;
        this.documents = documents1;
        // Throws ClassCastException at construction if the context does not implement
        // DeleteListener.
        listener = (DeleteListener) context;
    }

    @NonNull
    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.adapter_document_list_adapter, parent, false);
        return new DocumentViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position) {
        DocumentItem document = documents.get(holder.getAdapterPosition());

        // Only the first row shows the column header
        if (position != 0)
            holder.headerLayout.setVisibility(View.GONE);
        else
            holder.headerLayout.setVisibility(View.VISIBLE);

        // A null or empty description is written as an empty string, so a recycled row never keeps
        // the previous item's text; the type text below is handled the same way.
        holder.docDescText.setText(document.getDocumentDesc() != null && !document.getDocumentDesc().equals("")
                                   ? document.getDocumentDesc() : "");
        holder.docTypeText.setText(document.getDocumentType() != null && !document.getDocumentType().equals("")
                                   ? document.getDocumentType() : "");

        // The listener is set again on each bind, replacing the one on a recycled holder.
        holder.deleteIcon.setOnClickListener(v -> onDeleteClicked(holder, v));
    }

    private void onDeleteClicked(DocumentViewHolder holder, View v) {
        // The position is read when the tap happens, so it stays correct after rows shift, and it
        // is passed as the single varargs argument.
        if (listener != null)
            listener.onItemDelete(holder.getLayoutPosition());
    }
}
