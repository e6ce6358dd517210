package com.dratetro.workgroup.notification;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;

//*************************************************************************
// Description: Maintains a table of subscriptions.
//  The 1st level map goes from topic to a 2nd level map; the 2nd level map
//  goes from filter to the subscriptions with that filter.  Those subscriptions
//  are split into nonspecific ones and specific ones, the latter kept by producer ID.
//*************************************************************************
class SubscriptionTable
{
   //------------------------------------------------------------
   // Members
   //------------------------------------------------------------
   final Logger m_logger = Logger.getLogger(getClass().getName());

   // topic class -> map filter -> subs
   private HashMap            m_hashTopicToFilters =
      new HashMap();
   /**
    * Shared, read-only empty set; only its iterator is handed out and nothing may add to it.
    */
   private static final HashSet m_emptySet = new HashSet();

   //------------------------------------------------------------
   // Ctor.s
   //------------------------------------------------------------
   SubscriptionTable()
   {
      super();
   }

   //------------------------------------------------------------
   // Public methods
   //------------------------------------------------------------

   //***********************************************************************
   // Description: return Iterator over topics for which
   // we have subs.
   //
   // ASSUMES: not relying on the iterator being valid in the future, either
   // because you know that you won't be changing anything in the object while you
   // muck with it.
   //***********************************************************************
   Iterator getIteratorOverTopics()
   {
      // delegate
      Set returnSet = m_hashTopicToFilters.keySet();
      assert(returnSet != null) : "keyset returns null??  Should not happen!";

      return returnSet.iterator();
   }

   //***********************************************************************
   // Description: given a topic, return all of the filters for that topic.
   //
   // WARNING:  if you call subscribe/unsubscribe inside the iteration loop,
   // the iterator may fail on move-to-next because the underlying map changed.
   //***********************************************************************
   Iterator getIteratorOverFiltersForTopic(Class topic)
   {
      // get actual object associated with this topic
      HashMap hashFilterToSubscriptions = getHashMapForTopic(topic);

      // if there wasn't anything there return an empty set's iterator.
      Set returnSet;
      if (hashFilterToSubscriptions == null)
      {
         returnSet = m_emptySet;
      }
      else
      {
         returnSet = hashFilterToSubscriptions.keySet();
         assert(returnSet != null) : "null returned by keySet??? Shouldn't happen; Bloch promised!";
      }

      // delegate
      return returnSet.iterator();
   }

   //***********************************************************************
   // Description: iterate over the subscriptions for a given topic.
   //  - filter null, producerID non-null: the specifics for that producer
   //    and all nonspecifics, over all filters.
   //  - filter non-null, producerID null: the nonspecifics for that filter.
   //  - filter non-null, producerID non-null: the specifics for that
   //    filter and producer.
   //  - both null: logged as an error; nothing is returned.
   //
   // ASSUMES: not relying on the iterator being valid in the future, either
   // because you know that you won't be changing anything in the object while you
   // muck with it.
   //***********************************************************************
   Iterator getIteratorOverSubscriptions(Class topic, NotificationFilter filter,
      ServiceID producerID)
   {
      Set foundSet = null;
      Set returnSet = new HashSet(); // empty by default
      NotificationFilter lookupFilter = filter;

      // delegate if we can
      HashMap hashFilterToSubs = getHashMapForTopic(topic);
      // its possible that the lookup will return null.
      if (hashFilterToSubs != null)
      {

         // A null filter means every filter of the topic: the producer's specifics plus all
         // nonspecifics are merged into a fresh set.
         if (filter == null)
         {
            if (producerID == null)
            {
               m_logger.log(Level.SEVERE, "producer and filter both null?",
                  new Exception("Exception for debugging"));
            }
            else
            {
               // get everything for a given producer ID, whatever its filter.
               // goes after both specifics and non-specifics.
               Collection collSubs = hashFilterToSubs.values();

               for (Iterator iter = collSubs.iterator(); iter.hasNext();)
               {
                  Subs subs = (Subs) iter.next();
                  if (subs.m_specificSubs != null)
                  {
                     foundSet = (HashSet)subs.m_specificSubs.get(producerID);
                     if (foundSet != null)
                     {
                        returnSet.addAll(foundSet);
                     }
                  }
                  if (subs.m_nonSpecificSubs != null)
                  {
                     returnSet.addAll(subs.m_nonSpecificSubs);
                  }
               }

            }
         }
         else
         {
            Subs subs = (Subs) hashFilterToSubs.get(lookupFilter);
            if (subs != null)
            {
               if (producerID != null)
               {
                  // went for specifics
                  if (subs.m_specificSubs != null)
                  {
                     foundSet = (HashSet) subs.m_specificSubs.get(producerID);
                  }
               }
               else
               {
                  // went for nonspecifics only
                  foundSet = subs.m_nonSpecificSubs;
               }
               // if we found anything, override the empty set we used by default.
               if (foundSet != null)
               {
                  // On this path the table's own set is returned, not a copy; changing the table
                  // while iterating can make the iterator fail.
                  returnSet = foundSet;
               }
            }
         }
      }

      return returnSet.iterator();
   }

   //***********************************************************************
   // Description:
   //  verify that there exists a matcher among the nonspecific subscriptions for a given topic.
   //***********************************************************************
   boolean hasMatchingNonSpecificSub(Class topic, NotificationFilter filter, Entry[] availableAttrs)
   {
      boolean ret = false;

      // search over the iterator for the non-specific case only, looking for matches.
      // using null for the producer ID retrieves all nonspecifics according to the filter.
      Iterator it = getIteratorOverSubscriptions(topic, filter, null);
      while (it.hasNext())
      {
         Subscription sub = (Subscription) it.next();
         // Only nonspecific subscriptions are checked; a specific subscription never makes this
         // return true.
         if (NotificationUtil.allAttrsMatch(sub.getMatchEntries(), availableAttrs))
         {
            ret = true;
            break;
         }
      }

      return ret;
   }

   //------------------------------------------------------------
   // Friendly methods
   //------------------------------------------------------------

   //***********************************************************************
   // Description: Add the subscription. Return true iff we added the filter to the table.
   //
   // PRECONDITION: nonnull subscription.
   //***********************************************************************
   boolean addSubscription(Subscription subscription)
   {
      assert(subscription != null) : "null subscription?";

      Class topic = subscription.getTopic();
      NotificationFilter filter = subscription.getFilter();

      // final return value
      boolean ret = false;

      // retrieve the HashMap for the topic
      HashMap hashFilterToSubs = (HashMap) m_hashTopicToFilters.get(topic);

      // If we don't currently have a HashMap for the topic,
      // then create a new HashMap and add it to the existing table.
      if (hashFilterToSubs == null)
      {
         hashFilterToSubs = new HashMap();
         m_hashTopicToFilters.put(topic, hashFilterToSubs);
      }

      // Retrieve (or create) the subscriptions for the topic-filter combination.
      //
      Subs subs = (Subs) hashFilterToSubs.get(filter);
      if (subs == null)
      {
         subs = new Subs();
         // The return value tells the caller that this topic-filter combination is new to the
         // table.
         hashFilterToSubs.put(filter, subs);

         // a new filter table was created
         ret = true;
      }

      // Now add the subscription to the correct sublist
      //
      if (subscription.isSpecific() == true)
      {
         // add the subscription to the sublist specific to the producerID
         // 
         if (subs.m_specificSubs == null)
         {
            subs.m_specificSubs = new HashMap();
         }

         HashSet specificSet =
            (HashSet) subs.m_specificSubs.get(subscription.getProducerID());
         if (specificSet == null)
         {
            specificSet = new HashSet();
            subs.m_specificSubs.put(subscription.getProducerID(), specificSet);
         }

         // The set ignores a second add of the same subscription, but the true result above still
         // counts only for a new filter.
         specificSet.add(subscription);
      }
      else
      {
         // add the subscription to the sublist of the nonspecifics
         //
         if (subs.m_nonSpecificSubs == null)
         {
            subs.m_nonSpecificSubs = new HashSet();
         }

         subs.m_nonSpecificSubs.add(subscription);
      }

      return ret;
   }

   //***********************************************************************
   // Description: Remove the given subscription
   //
   // Pruning:
   // Clear out anything we notice that is empty.  If the subscriptions for the
   // filter are empty we remove the filter; if the topic then has no filters
   // left, we remove the topic too.
   //
   // PRECONDITIONS:   Nonnull subscription that is present in the table.
   //***********************************************************************
   boolean removeSubscription(Subscription subscription)
   {
      assert(subscription != null) :
         "removeSubscription: null subscription?";

      Class topic = subscription.getTopic();
      NotificationFilter filter = subscription.getFilter();

      // return value--true iff we cut the filter
      boolean ret = false;

      HashMap hashFilterToSubs = (HashMap) m_hashTopicToFilters.get(topic);

      // inserting a sub guaranteed to create a topic table and a filter table,
      // so abort if they don't exist in the right places here!
      assert(hashFilterToSubs != null) : "topic not present";

      // now get at the sublists within the filter table
      //
      Subs subs = (Subs) hashFilterToSubs.get(filter);
      assert(subs != null) : "filter not present";

      // remove the subscription from the correct sublist
      //
      if (subscription.isSpecific() == true)
      {
         assert(subs.m_specificSubs != null) :
            "specific subscription not present";

         // find the sublist for the correct producerID
         HashSet set = (HashSet) subs.m_specificSubs.get(
               subscription.getProducerID());

         assert(set != null) :
            "specific subscription not present";

         set.remove(subscription);

         if (set.isEmpty())
         {
            subs.m_specificSubs.remove(subscription.getProducerID());
            if (subs.m_specificSubs.isEmpty())
            {
               // Empty sublists are set to null, never left empty, because Subs.isEmpty tests only
               // for null.
               subs.m_specificSubs = null;
            }
         }
      }
      else
      {
         // this is a NONspecific subscription

         assert(subs.m_nonSpecificSubs != null) :
            "nonspecific subscription not present";

         // remove the subscription
         subs.m_nonSpecificSubs.remove(subscription);

         if (subs.m_nonSpecificSubs.isEmpty())
         {
            subs.m_nonSpecificSubs = null;
         }
      }

      // prune?
      if (subs.isEmpty())
      {
         // yup
         ret = true;

         // The return value tells the caller that this topic-filter combination has gone from the
         // table; a topic with no filters left is removed too.
         hashFilterToSubs.remove(filter);

         // prune the topic too if it has no filters left.
         //
         if (hashFilterToSubs.isEmpty())
         {
            m_hashTopicToFilters.remove(topic);
         }
      }

      return ret;
   }

   //------------------------------------------------------------
   // Private methods
   //------------------------------------------------------------

   //***********************************************************************
   // Description: Lookup the HashMap for the topic--return null if it is not found.
   //***********************************************************************
   private HashMap getHashMapForTopic(Class topic)
   {
      // assert that the topic is the right kind
      assert(NotificationUtil.isTopic(topic)) : "invalid topic";

      // delegate
      HashMap ret = (HashMap) m_hashTopicToFilters.get(topic);

      // return it
      return ret;
   }

   //------------------------------------------------------------
   // Inner classes
   //------------------------------------------------------------

   //***********************************************************************
   // Description: the nonspecific and specific (by producer ID) subscriptions
   //   for one topic-filter combination.
   //***********************************************************************
   private class Subs
   {
      HashSet<Subscription>             m_nonSpecificSubs;

      HashMap<ServiceID, HashSet<Subscription>> m_specificSubs;


      /**
       * Correct only while every empty sublist has been nulled, as removeSubscription does.
       */
      boolean isEmpty()
      {
         // empty sublists are always set to null
         return (m_nonSpecificSubs == null && m_specificSubs == null);
      }

      public String toString()
      {
         String ret ="";

         //--- Nonspecifics
         //

         // notice that a null set is equivalent to an empty set in a fair fight
         if (m_nonSpecificSubs != null && m_nonSpecificSubs.size() > 0)
         {
            ret += "Nonspecific subscriptions:"+NotificationUtil.NL;
            for (Iterator iter = m_nonSpecificSubs.iterator();
               iter.hasNext();)
            {
               ret += "  "+((Subscription) iter.next()).toString()+NotificationUtil.NL;
            }
         }
         else
         {
            ret += "No nonspecific subscriptions"+NotificationUtil.NL;
            if (m_nonSpecificSubs != null)
            {
               ret += "empty map??"+NotificationUtil.NL;
            }
         }

         //--- Specifics
         //

         if (m_specificSubs != null && m_specificSubs.size() > 0)
         {
            ret += "Specific subscriptions:"+NotificationUtil.NL;

            for (Map.Entry<ServiceID, HashSet<Subscription>> entry : m_specificSubs.entrySet())
            {
               ServiceID producerID = entry.getKey();
               HashSet<Subscription> producerSubs = entry.getValue();

               ret += "  Specific producer:"+producerID+NotificationUtil.NL;
               if (producerSubs == null)
               {
                  ret += "    NULL SUBS HASHSET??"+NotificationUtil.NL;
               }
               else if (producerSubs.size() == 0)
               {
                  ret += "    EMPTY SUBS HASHSET??"+NotificationUtil.NL;
               }
               else
               {
                  // print subscriptions belonging to this producer
                  //
                  for (Subscription s : producerSubs)
                  {
                     ret += "    "+s.toString()+NotificationUtil.NL;
                  }
               }
            }
         }
         else
         {
            ret += "No specific subscriptions"+NotificationUtil.NL;
         }

         return ret;
      }

   } // end of Subs

}
