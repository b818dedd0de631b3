/*
 * Backs a ViewPager with a list of prebuilt views. addView appends pages, the pager inserts and
 * removes them by index, and advance moves a public position cursor forward.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ralnenor.models.BluetoothReader;

import java.util.ArrayList;

public final
class ReaderPagerAdapter extends PagerAdapter
{
  private ArrayList<View> views;
  public int position;
  
  final BluetoothReader reader;

  public ReaderPagerAdapter(BluetoothReader reader)
  {
    this.reader = reader;
    this.views = new ArrayList<View>();
    this.position = 0;
  }
  
  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    // The stored view itself is inserted, so it must not already have a parent.
    View v = views.get(position);
    container.addView(v);
    return v;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    container.removeView(views.get(position));
  }

  @Override
  public int getCount()
  {
    return views.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    if(view == object)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns the new page count, for example 3 after the third view is added.
   */
  public int addView(View view)
  {
    views.add(view);
    return views.size();
  }
  
  public boolean advance() {  
    // position grows even when false is returned: with 3 views and position 2 it becomes 3 and the
    // call returns false.
    position++;
    if ( position < this.getCount() ) {
        if ( position < this.getCount() ) {
            return true;
        }
        else {
            return false;
        }
    } else {
        return false;
    }
  }
}
